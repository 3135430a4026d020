/*
 * Shows a dialog once files have been shared to cloud storage, letting the user wipe the source
 * files and email the selected users a notice. newInstance sets the task's argument bundle once.
 * That bundle carries the source/destination records and the selected-user list, and both
 * follow-up actions read from it. Confirming runs the checked actions in order and then closes a
 * share-files host activity. Cancelling only does the closing.
 */
package com.galronix.cybersafe.mobile.sync.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Util;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.service.FileOperationTaskBase;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.fs.util.ISrcDstCollection;

import java.util.ArrayList;

public class CloudShareCompletedDialog extends DialogFragment
{

    public static final String TAG = "CloudShareCompletedDialog";


    /**
     * The bundle must hold the "src_dst_records" parcelable, and it may also hold the
     * selected-users list.
     */
    public static CloudShareCompletedDialog newInstance(Bundle taskArgs)
    {
        CloudShareCompletedDialog f = new CloudShareCompletedDialog();
        f.setArguments(taskArgs);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.cloud_share_completed_dialog, container);
        final CheckBox delSourceCB = (CheckBox) v.findViewById(R.id.delete_source_files);
        final CheckBox sendNotifCB = (CheckBox) v.findViewById(R.id.send_notifications);
        v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Wiping runs before any notification is built, and it reuses the same records
                // that give the shared location.
                if (delSourceCB.isChecked())
                    deleteFiles();
                if (sendNotifCB.isChecked())
                {
                    // Errors while notifying are shown and logged here, so the dialog still
                    // closes. One example is an empty target list.
                    try
                    {
                        sendNotifications();
                    } catch (Exception e)
                    {
                        Logger.showAndLog(e);
                    }
                }
                finActivityIfNeeded();
                dismiss();
            }
        });
        return v;
    }


    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling skips both actions but still ends a share-files activity, the same as the
        // confirm path.
        finActivityIfNeeded();
    }


    private void finActivityIfNeeded()
    {
        // getActivity can return null once the fragment is detached, so it is checked before the
        // intent is read.
        FragmentActivity act = getActivity();
        // Only an activity started with the share-files intent action is finished. Any other host
        // stays open.
        if (act != null && "com.brinetro.eds.android.SHARE_FILES".equals(act.getIntent().getAction()))
            act.finish();
    }

    private void deleteFiles()
    {
        ISrcDstCollection targets = getArguments().getParcelable("src_dst_records");
        FileOpsService.wipeFiles(getActivity(), targets);
    }

    private Uri getSharedLocationUri() throws Exception
    {
        ISrcDstCollection targets = getArguments().getParcelable("src_dst_records");
        // Only the first target is used, and it is cast to a container-based location.
        ContainerBasedLocationSpec container = (ContainerBasedLocationSpec) FileOperationTaskBase.getFirstTarget(targets);
        if (container == null)
            throw new IllegalArgumentException("Empty target files list");
        // The path is changed on the object that copy() returns, not on the object that
        // getRemoteLocation() returned.
        CloudStorageLocationBase cloudStorage = (CloudStorageLocationBase)container.getSyncState().getRemoteLocation().copy();
        cloudStorage.setCurrentPath(cloudStorage.getFS().getPath("__shared__"));
        return cloudStorage.getLocationUri();
    }

    private void sendNotifications() throws Exception
    {
        ArrayList<String> users = getArguments().getStringArrayList("com.galronix.cybersafe.mobile.SELECTED_USERS");
        // If no user list was passed, no email is sent, even with the box checked.
        if(users!=null)
            Util.sendEmail(
                    getActivity(),
                    getString(R.string.encrypted_shared_files_are_available),
                    getString(
                            R.string.encypted_shared_files_added_notification,
                            getSharedLocationUri(),
                            "https://play.google.com/store/apps/details?id=com.galronix.cybersafe.mobile"
                    ),
                    true,
                    users.toArray(new String[users.size()])
            );
    }
}
