package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetro.eds.android.helpers.ContentResolverFs;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.ContentResolverLocation;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.crypto.KeyfilePool;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.locations.LocationsManager;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asks for what opening a location takes: a password, a user name and keyfiles, as the extras
 * has_password (default true), has_username and has_keyfiles say; verify_password asks for the
 * password twice, label is the text above the fields. RESULT_OK carries "password" (byte[]),
 * "username" and "keyfiles" (location URIs of the picked files), each only when it was asked for.
 */
public class PasswordActivity extends Activity
{
	public static final String ARG_HAS_PASSWORD = "has_password";
	public static final String ARG_HAS_USERNAME = "has_username";
	public static final String ARG_HAS_KEYFILES = "has_keyfiles";
	public static final String ARG_VERIFY_PASSWORD = "verify_password";
	public static final String ARG_LABEL = "label";
	public static final String RESULT_PASSWORD = "password";
	public static final String RESULT_USERNAME = "username";
	public static final String RESULT_KEYFILES = "keyfiles";

	public static byte[] getPasswordFromResult(Bundle result)
	{
		// Null when there is no result or no password was asked for.
		return result == null ? null : result.getByteArray(RESULT_PASSWORD);
	}

	public static String getUsernameFromResult(Bundle result)
	{
		return result == null ? null : result.getString(RESULT_USERNAME);
	}

	/**
	 * The result's password with its keyfiles mixed in (the containers' keyfile pool); a result
	 * without a password counts as an empty one.
	 */
	public static byte[] getPasswordWithAppliedKeyfiles(LocationsManagerSpec lm, Bundle result) throws IOException
	{
		byte[] pass = getPasswordFromResult(result);
		// result must not be null here, unlike in getPasswordFromResult.
		ArrayList<String> keyfiles = result.getStringArrayList(RESULT_KEYFILES);
		// Without keyfiles, null is passed in place of a list of paths.
		return KeyfilePool.applyKeyfiles(pass == null ? new byte[0] : pass,
				keyfiles == null ? null : LocationsManager.getPathsFromLocations(lm.getLocations(keyfiles)));
	}

	/**
	 * The location URI of a file picked as a keyfile: items of other apps (content://) become
	 * content resolver locations, other URIs are location URIs already.
	 */
	public static String getKeyfileLocationUri(Context context, Uri picked)
	{
		// URIs of other schemes are returned as they are.
		if(!"content".equals(picked.getScheme()))
			return picked.toString();
		// The picked item is wrapped in a send intent so it goes the same way as items shared with
		// the app. Only the first path is used.
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, picked);
		ContentResolverLocation loc = new ContentResolverLocation(context);
		loc.setCurrentPath(ContentResolverFs.fromSendIntent(send, context.getContentResolver()).iterator().next());
		return loc.getLocationUri().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		// Going back or pressing cancel leaves RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		Bundle extras = getIntent().getExtras();
		// Without extras every option takes its default, which is a single password field.
		_params = extras == null ? new Bundle() : extras;
		if(savedInstanceState != null)
			_keyfiles = savedInstanceState.getStringArrayList(RESULT_KEYFILES);
		if(_params.getString(ARG_LABEL) != null)
			((TextView) findViewById(R.id.password_label)).setText(_params.getString(ARG_LABEL));
		show(R.id.username_edit, _params.getBoolean(ARG_HAS_USERNAME));
		show(R.id.password_edit, _params.getBoolean(ARG_HAS_PASSWORD, true));
		// The confirmation field shows only when there is a password to confirm.
		show(R.id.confirm_password_edit, _params.getBoolean(ARG_HAS_PASSWORD, true) && _params.getBoolean(ARG_VERIFY_PASSWORD));
		show(R.id.add_keyfile_button, _params.getBoolean(ARG_HAS_KEYFILES));
		show(R.id.keyfiles_text, _params.getBoolean(ARG_HAS_KEYFILES));
		showKeyfiles();
		findViewById(R.id.add_keyfile_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(getSelectKeyfileIntent(), REQUEST_KEYFILE);
			}
		});
		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirm();
			}
		});
		findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(RESULT_KEYFILES, _keyfiles);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_KEYFILE)
		{
			// A cancelled pick changes nothing. A URI that fails is reported and not added.
			if(resultCode == RESULT_OK && data != null && data.getData() != null)
				try
				{
					_keyfiles.add(getKeyfileLocationUri(this, data.getData()));
					showKeyfiles();
				}
				catch(Exception e)
				{
					Logger.showAndLog(e);
				}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	protected static final int REQUEST_KEYFILE = 1;
	protected Bundle _params;

	protected int getLayoutResId()
	{
		return R.layout.password_activity;
	}

	/**
	 * Picks one file to use as a keyfile; the result's data is its URI.
	 */
	protected Intent getSelectKeyfileIntent()
	{
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		// Any type is allowed, because a keyfile can be any file.
		i.setType("*/*");
		i.addCategory(Intent.CATEGORY_OPENABLE);
		return i;
	}

	/**
	 * Puts the password into the result; false (after telling the user why) keeps the screen
	 * open.
	 */
	protected boolean putPassword(Intent result)
	{
		if(!_params.getBoolean(ARG_HAS_PASSWORD, true))
			return true;
		// Read as chars rather than a String, so the password can be overwritten after use.
		char[] pass = getChars(R.id.password_edit);
		try
		{
			if(_params.getBoolean(ARG_VERIFY_PASSWORD))
			{
				char[] again = getChars(R.id.confirm_password_edit);
				boolean same = Arrays.equals(pass, again);
				Arrays.fill(again, (char) 0);
				if(!same)
				{
					((EditText) findViewById(R.id.confirm_password_edit)).setText("");
					Toast.makeText(this, R.string.passwords_do_not_match, Toast.LENGTH_LONG).show();
					return false;
				}
			}
			// Only the byte form leaves this method; the chars are wiped in finally.
			result.putExtra(RESULT_PASSWORD, SimpleCrypto.charsToBytes(pass));
			return true;
		}
		finally
		{
			Arrays.fill(pass, (char) 0);
		}
	}

	private ArrayList<String> _keyfiles = new ArrayList<String>();

	private void confirm()
	{
		Intent result = new Intent();
		if(!putPassword(result))
			return;
		if(_params.getBoolean(ARG_HAS_USERNAME))
			result.putExtra(RESULT_USERNAME, ((EditText) findViewById(R.id.username_edit)).getText().toString());
		if(_params.getBoolean(ARG_HAS_KEYFILES))
			result.putStringArrayListExtra(RESULT_KEYFILES, _keyfiles);
		setResult(RESULT_OK, result);
		finish();
	}

	private char[] getChars(int editId)
	{
		Editable text = ((EditText) findViewById(editId)).getText();
		// Copies the text without building a String of the password.
		char[] res = new char[text.length()];
		text.getChars(0, res.length, res, 0);
		return res;
	}

	private void show(int viewId, boolean visible)
	{
		View v = findViewById(viewId);
		// A subclass layout may lack some of these views.
		if(v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void showKeyfiles()
	{
		StringBuilder sb = new StringBuilder(getString(R.string.keyfiles)).append(':');
		for(String s : _keyfiles)
			sb.append('\n').append(Uri.parse(s).getLastPathSegment());
		((TextView) findViewById(R.id.keyfiles_text)).setText(sb);
	}
}
