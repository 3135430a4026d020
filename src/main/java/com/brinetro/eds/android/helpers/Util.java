package com.brinetro.eds.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.Collection;

public class Util
{
	public static void showMessage(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static String storeElementsToString(Collection<String> elements)
	{
		return new JSONArray(elements).toString();
	}

	public static Intent getSendEmailIntent(String subject, String body, boolean isHtml, String[] recipients)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(isHtml ? "text/html" : "message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, recipients);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, isHtml ? Html.fromHtml(body) : body);
		return i;
	}

	public static void sendEmail(Context context, String subject, String body, boolean isHtml, String... recipients)
	{
		Intent i = Intent.createChooser(getSendEmailIntent(subject, body, isHtml, recipients), subject);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
