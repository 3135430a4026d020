/*
 * Asks whether container mounting should be turned on. A "no" stores the no-mount mode under the
 * "mount_mode" preference. A "yes" hands the work to a task fragment from the mount settings page.
 * ConfirmationDialog routes the answer to onYes or onNo and takes its text from getTitle.
 */
package com.brinetro.eds.android.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.activities.SettingsMountPageActivity;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.settings.UserSettings;

public class AskEnableMountDialog extends ConfirmationDialog
{
    public static void showDialog(FragmentManager fm)
    {
        DialogFragment newFragment = new AskEnableMountDialog();
        newFragment.show(fm, "AskEnableMountDialog");
    }

    @Override
    protected void onNo()
    {
        UserSettings s = new UserSettings(getActivity());
        // commit writes synchronously, so the no-mount choice is stored before this method
        // returns.
        s.getSharedPreferences().edit().putInt("mount_mode", Preferences.MOUNT_MODE_NONE).commit();
    }

    @Override
    protected void onYes()
    {
        enableMount();
    }

    @Override
    protected String getTitle()
    {
        return getString(R.string.do_you_want_to_enable_container_mounting);
    }

    protected void enableMount()
    {
        // The task is added as its own fragment under a fixed tag, so the mount settings work runs
        // there rather than inside this dialog.
        getFragmentManager().
                beginTransaction().
                add(SettingsMountPageActivity.EnableDefaultMountSettingsTask.newInstance(), "EnableDefaultMountSettingsTask").
                commit();
    }
}
