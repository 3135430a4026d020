package com.brinetro.eds.android.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.locations.GDriveLocation;

import org.json.JSONException;

/**
 * A fragment without UI that adds a Google Drive account as a cloud storage: it picks a Google
 * account of the device through the platform AccountManager (the only one at once, else through
 * the system account chooser), stores a new GDriveLocation for it (the account is the user name
 * and the title), reports it through onGDriveAdded and removes itself.
 */
public abstract class GDriveAdderFragment extends Fragment
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After a re-creation the chooser is already showing
		if(savedInstanceState != null)
			return;
		Account[] accounts = AccountManager.get(getActivity()).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		// Exactly one Google account is taken without asking; none or several open the chooser.
		if(accounts.length == 1)
			addAccount(accounts[0].name);
		else
			startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { GOOGLE_ACCOUNT_TYPE },
					false, null, null, null, null), REQUEST_PICK_ACCOUNT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode != REQUEST_PICK_ACCOUNT)
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// A cancel or a result without an account name removes the fragment without adding
		// anything.
		String accountName = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
		if(accountName != null)
			addAccount(accountName);
		else
			removeSelf();
	}

	protected abstract void onGDriveAdded(GDriveLocation location);

	/**
	 * Only distinguishes this fragment's own result in onActivityResult.
	 */
	private static final int REQUEST_PICK_ACCOUNT = 1;

	private void addAccount(String accountName)
	{
		try
		{
			LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
			GDriveLocation loc = new GDriveLocation(lm.genNewLocationId(), getActivity());
			loc.getExternalSettings().setUsername(accountName);
			loc.getExternalSettings().setTitle(accountName);
			loc.saveExternalSettings();
			lm.addNewLocation(loc, true);
			onGDriveAdded(loc);
		}
		catch(JSONException e)
		{
			// A settings error is shown and logged; onGDriveAdded is then not called.
			Logger.showAndLog(e);
		}
		finally
		{
			// The fragment removes itself whether or not the location was added.
			removeSelf();
		}
	}

	private void removeSelf()
	{
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
