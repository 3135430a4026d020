package com.brinetro.eds.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.Toast;

import com.galronix.cybersafe.mobile.R;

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
		// JSON array text, e.g. ["a","b"] for the elements a and b.
		return new JSONArray(elements).toString();
	}

	public static Intent getSendEmailIntent(String subject, String body, boolean isHtml, String[] recipients)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		// message/rfc822 commonly steers the chooser toward mail apps; HTML bodies go as text/html
		// instead.
		i.setType(isHtml ? "text/html" : "message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, recipients);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		// With isHtml, the markup becomes styled text rather than raw tags.
		i.putExtra(Intent.EXTRA_TEXT, isHtml ? Html.fromHtml(body) : body);
		return i;
	}

	public static void sendEmail(Context context, String subject, String body, boolean isHtml, String... recipients)
	{
		Intent i = Intent.createChooser(getSendEmailIntent(subject, body, isHtml, recipients), subject);
		// Needed to start the chooser from a context that is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Password of the asset ca.pfx (store and key), the CA that signs new identities.
	 */
	public static char[] getCAPwd(Context context)
	{
		return context.getString(R.string.ca_pfx_password).toCharArray();
	}

	/**
	 * {user, password} for the certificate server: the preferences cert_server_ftp_user and
	 * cert_server_ftp_password, by default the string resources of the same names.
	 */
	public static String[] getFTPCreds(Context context)
	{
		SharedPreferences sp = Preferences.getPreferences(context.getApplicationContext());
		// A stored preference takes precedence; the string resource is only the default.
		String user = sp.getString(FTP_USER_KEY, context.getString(R.string.cert_server_ftp_user));
		String password = sp.getString(FTP_PASSWORD_KEY, context.getString(R.string.cert_server_ftp_password));
		return new String[]{user, password};
	}

	private static final String FTP_USER_KEY = "cert_server_ftp_user", FTP_PASSWORD_KEY = "cert_server_ftp_password";
}
