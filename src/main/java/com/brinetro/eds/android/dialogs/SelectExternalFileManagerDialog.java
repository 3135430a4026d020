/*
 * Lets the user pick an installed app to act as the external file manager for a settings property.
 * onLoadItems asks the package manager for activities that handle a folder-view intent or a
 * media-mounted intent on the app's files directory. It merges the results without repeats and
 * fills the list. Picking an entry stores its package, activity class, intent action and MIME type
 * in the property editor found by id through the host. The "no" answer clears all four values.
 */
package com.brinetro.eds.android.dialogs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.activities.SettingsMountPageActivity;
import com.brinetro.eds.android.settings.PropertyEditor;

import java.util.ArrayList;
import java.util.List;

public class SelectExternalFileManagerDialog extends SingleChoiceDialog<SelectExternalFileManagerDialog.ExternalBrowserInfo>
{

    /**
     * Argument key for the id of the property editor that receives the choice.
     */
    private final static String EXT_FM_PROPERTY = "ext_fm_property";

    public static void showDialog(FragmentManager fm, int extFMPropertyId)
    {
        DialogFragment newFragment = new SelectExternalFileManagerDialog();
        Bundle args = new Bundle();
        args.putInt(EXT_FM_PROPERTY, extFMPropertyId);
        newFragment.setArguments(args);
        newFragment.show(fm, "SelectExternalFileManagerDialog");
    }

    @Override
    protected void onNo()
    {
        PropertyEditor.Host act = (PropertyEditor.Host) getActivity();
        // onNo tolerates a missing activity; onItemSelected does not check for one.
        if(act!=null)
        {
            SettingsMountPageActivity.ExternalFileManagerPropertyEditor p =
                    (SettingsMountPageActivity.ExternalFileManagerPropertyEditor) act.getPropertiesManager().getPropertyById(getArguments().getInt(EXT_FM_PROPERTY));
            if (p != null)
                p.setExternalFileBrowser(null, null, null, null);
        }
    }

    @Override
    protected void onLoadItems()
    {
        // The app's own files directory serves as the data URI for the queries, so they find apps
        // that accept a file URI to a directory.
        Uri testPath = Uri.fromFile(getActivity().getFilesDir());
        ArrayList<ExternalBrowserInfo> actMatches = new ArrayList<>();
        // The view query runs first, so an app found by both queries keeps ACTION_VIEW with the
        // "resource/folder" type. The media-mounted query adds only apps not yet listed, and those
        // get a null type.
        addMatches(actMatches, Intent.ACTION_VIEW, testPath, "resource/folder");
        addMatches(actMatches, Intent.ACTION_MEDIA_MOUNTED, testPath, null);

        fillList(actMatches);
    }

    @Override
    protected void onItemSelected(int position, ExternalBrowserInfo item)
    {
        PropertyEditor.Host act = (PropertyEditor.Host) getActivity();
        SettingsMountPageActivity.ExternalFileManagerPropertyEditor p =
                (SettingsMountPageActivity.ExternalFileManagerPropertyEditor) act.getPropertiesManager().getPropertyById(getArguments().getInt(EXT_FM_PROPERTY));
        if (p != null)
            p.setExternalFileBrowser(item.resolveInfo.activityInfo.packageName,
                    item.resolveInfo.activityInfo.name,
                    item.action,
                    item.mime);
    }

    @Override
    protected String getTitle()
    {
        return getString(R.string.select_external_file_manager);
    }


    /**
     * One list entry: the resolved activity, its label (shown through toString), and the action
     * and MIME type of the query that found it.
     */
    static class ExternalBrowserInfo
    {
        public ResolveInfo resolveInfo;
        public String label;
        public String action;
        public String mime;

        @Override
        public String toString()
        {
            return label;
        }
    }

    private void addMatches(List<ExternalBrowserInfo> matches, String action, Uri data, String mime)
    {
        Intent intent = new Intent(action);
        // setDataAndType is needed when both are given, because setData and setType each clear the
        // other.
        if(data != null && mime!=null)
            intent.setDataAndType(data, mime);
        else if(data!=null)
            intent.setData(data);
        else if(mime!=null)
            intent.setType(mime);

        PackageManager pacMan = getActivity().getPackageManager();
        List<ResolveInfo> allMatches = pacMan.queryIntentActivities(intent, 0);
        for(ResolveInfo match : allMatches)
        {
            // Results without activityInfo are skipped. Repeats are judged by package plus
            // activity class name, so one app with two matching activities gives two entries.
            if(match.activityInfo!=null && !isFileManagerAdded(matches, match))
            {
                ExternalBrowserInfo eb = new ExternalBrowserInfo();
                eb.resolveInfo = match;
                eb.action = action;
                eb.mime = mime;
                eb.label = match.loadLabel(pacMan).toString();
                matches.add(eb);
            }
        }
    }

    private boolean isFileManagerAdded(List<ExternalBrowserInfo> matches, ResolveInfo m)
    {
        for(ExternalBrowserInfo match : matches)
        {
            if(match.resolveInfo.activityInfo.packageName.equals(m.activityInfo.packageName) &&
                    match.resolveInfo.activityInfo.name.equals(m.activityInfo.name))
                return true;
        }
        return false;
    }
}
