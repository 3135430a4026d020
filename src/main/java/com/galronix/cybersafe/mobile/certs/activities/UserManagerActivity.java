/*
 * Shows the stored users and user groups in a checkable list and lets the person delete entries,
 * import a user certificate from a chosen file, request a user from a server by id, or, when
 * started with ACTION_SELECT_USERS, return the chosen users and an optional group name to the
 * caller. Each operation runs as a headless task fragment added by tag, and the list fragment
 * supplies one callbacks factory per task kind that hides the list while the task runs. Most
 * completions trigger a fresh load, which swaps in a new adapter. File-chooser results are queued
 * in an ActivityResultHandler and only turned into tasks from onResume.
 */
package com.galronix.cybersafe.mobile.certs.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.UserInfo;
import com.galronix.cybersafe.mobile.certs.dialogs.AskUserGroupNameDialog;
import com.galronix.cybersafe.mobile.certs.dialogs.AskUserIdDialog;
import com.galronix.cybersafe.mobile.certs.dialogs.InstallCSEmailOfferDialog;
import com.galronix.cybersafe.mobile.certs.tasks.DeleteUsersTask;
import com.galronix.cybersafe.mobile.certs.tasks.ImportCertTask;
import com.galronix.cybersafe.mobile.certs.tasks.LoadUsersTask;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the user list fragment and answers import-task callback requests by delegating to it.
 */
@SuppressLint("NewApi")
public class UserManagerActivity extends ActionBarActivity implements ImportCertTask.ImportCertTaskHost{
    /**
     * Key under which selected user ids travel, both in the returned result intent and in task
     * arguments read back by the delete and group-creation callbacks.
     */
    public static final String ARG_SELECTED_USERS = "com.galronix.cybersafe.mobile.SELECTED_USERS";
    public static final String ARG_SELECTED_GROUPS = "com.galronix.cybersafe.mobile.SELECTED_GROUPS";
    /**
     * Intent action that switches the list into select mode; any other action gives the manage
     * mode with a delete action instead of a select action.
     */
    public static final String ACTION_SELECT_USERS = "com.galronix.cybersafe.mobile.SELECT_USERS";
    public static final String ARG_USER_GROUP_NAME = "com.galronix.cybersafe.mobile.USER_GROUP_NAME";

    @Override
    public TaskFragment.TaskCallbacks getImportCertTaskCallbacks()
    {
        // The fragment may not yet be attached to the container, for example while the activity is
        // being recreated, so a null callbacks object is returned in that case.
        PlaceholderFragment pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.primaryFragmentContainer);
        return pf == null ? null : pf.getImportCertTaskCallbacks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CompatHelper.setupActionBar(this);
        // Leaving by any path other than a successful selection or group creation reports
        // RESULT_CANCELED, because only those two paths replace it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.user_manager_activity);
    }

    /**
     * List fragment holding all user-manager behaviour: menus, selection reading, task launching
     * and the callbacks each task reports back to.
     */
    public static class PlaceholderFragment extends ListFragment
    {
        public static final String TAG="PlaceholderFragment";

        /**
         * Request code for the file chooser started by addUser; its result carries the chosen file
         * as the intent data Uri.
         */
        private static final int REQUEST_IMPORT_KEY_PATH = 1;
        /**
         * Request code whose result carries the file Uri in the "location_uri" extra and the
         * password as a byte array in the "password" extra.
         */
        private static final int REQUEST_IMPORT_KEY_PASSWORD = 2;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Swap the default list view for the custom one, keeping its position and layout params
            View layout = super.onCreateView(inflater, container, savedInstanceState);
            ListView lv = (ListView)layout.findViewById(android.R.id.list);
            ViewGroup parent = (ViewGroup) lv.getParent();
            // The original position is kept so the replacement list sits exactly where the stock
            // list was, with the stock list's layout params.
            int lvIndex = parent.indexOfChild(lv);
            parent.removeViewAt(lvIndex);
            // Inflated without attaching so that addView below alone decides its index and params.
            ListView ourLv = (ListView) inflater.inflate(R.layout.user_list_fragment, container, false);
            parent.addView(ourLv, lvIndex, lv.getLayoutParams());

            return layout;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            setEmptyText(getString(R.string.no_files));
            // Select mode is fixed once per activity creation from the launching intent's action
            // and is read later by both menus and the row adapter.
            _isSelectMode = ACTION_SELECT_USERS.equals(getActivity().getIntent().getAction());
            ListView lv = getListView();
            // From Honeycomb on, long-press selection opens a contextual action mode holding the
            // select or remove action. Older versions use plain multiple choice, row checkboxes
            // and options-menu items that onPrepareOptionsMenu shows only while something is
            // checked.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            {
                lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                //noinspection NewApi
                lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
                {
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
                    {
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu)
                    {
                        mode.getMenuInflater().inflate(R.menu.context_menu_user_manager, menu);
                        // Exactly one of the two actions is visible: select in select mode, remove
                        // otherwise.
                        menu.findItem(R.id.action_select_users).setVisible(_isSelectMode);
                        menu.findItem(R.id.action_remove_users).setVisible(!_isSelectMode);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu)
                    {
                        // Returning false tells the framework the menu built in onCreateActionMode
                        // needs no update.
                        return false;
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item)
                    {
                        boolean ret = true;
                        switch (item.getItemId())
                        {
                            case R.id.action_select_users:
                                askGroupNameAndReturnSelectedUsers();
                                // The action mode is closed after the action so the contextual bar
                                // does not stay open over a finishing activity or a reloading
                                // list.
                                mode.finish();
                                break;
                            case R.id.action_remove_users:
                                deleteSelectedUsers();
                                mode.finish();
                                break;
                            default:
                                ret = false;
                        }
                        return ret;
                    }

                    @Override
                    public void onDestroyActionMode(android.view.ActionMode mode)
                    {
                    }
                });
            }
            else
                lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            setHasOptionsMenu(true);
            // Each activity creation adds a new load task fragment, so the list is filled
            // asynchronously rather than here.
            startLoadTask();
        }

        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.menu_user_manager, menu);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu)
        {
            super.onPrepareOptionsMenu(menu);
            // Only the pre-Honeycomb path shows select and remove in the options menu; checkbox
            // clicks invalidate the menu so this visibility is recomputed after every toggle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                boolean ctxVisible = hasSelectedItems();
                menu.findItem(R.id.action_remove_users).setVisible(ctxVisible && !_isSelectMode);
                menu.findItem(R.id.action_select_users).setVisible(ctxVisible && _isSelectMode);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean ret = true;
            switch (item.getItemId())
            {
                case R.id.action_select_users:
                    askGroupNameAndReturnSelectedUsers();
                    break;
                case R.id.action_remove_users:
                    deleteSelectedUsers();
                    break;
                case R.id.action_add_user:
                    addUser();
                    break;
                case R.id.action_import_user_from_server:
                    addUserFromServer();
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
            }
            return ret;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, final Intent data)
        {
            switch (requestCode)
            {
                // The task start is wrapped in a Runnable and handed to _resHandler, which
                // onResume runs, so the fragment transaction in startImportKeyTask is committed
                // after the fragment resumes rather than from onActivityResult.
                case REQUEST_IMPORT_KEY_PATH:
                    if(resultCode==Activity.RESULT_OK)
                        _resHandler.addResult(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A file chosen through the file manager is imported with a null
                                // password.
                                startImportKeyTask(data.getData(), null);
                            }
                        });
                    break;
                case REQUEST_IMPORT_KEY_PASSWORD:
                    if(resultCode==Activity.RESULT_OK)
                        _resHandler.addResult(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The password bytes are turned into a String with the platform
                                // default charset.
                                startImportKeyTask((Uri)data.getParcelableExtra("location_uri"),
                                        new String(data.getByteArrayExtra("password")));
                            }
                        });
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            _resHandler.handle();
        }

        @SuppressWarnings("unused")
        public void addUser()
        {
            try
            {
                // Any failure opening the file manager is logged and shown instead of propagating.
                FileManagerActivity.selectPath(getActivity(), PlaceholderFragment.this, REQUEST_IMPORT_KEY_PATH, false, true, false, false);
            }
            catch (Exception e)
            {
                Logger.showAndLog(e);
            }
        }

        /**
         * Callbacks for LoadUsersTask. The list is hidden when the task starts or the UI resumes
         * mid-task, and only a non-cancelled result replaces the adapter and shows the list again.
         */
        public TaskFragment.TaskCallbacks getLoadTaskCallbacks()
        {
            return new TaskFragment.TaskCallbacks()
            {
                @Override
                public void onUpdateUI(Object state)
                {
                }

                @Override
                public void onPrepare(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onResumeUI(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onSuspendUI(Bundle args)
                {
                }

                @Override
                public void onCompleted(Bundle args, TaskFragment.Result result)
                {
                    try
                    {
                        if (!result.isCancelled())
                        {
                            // The task result is cast unchecked to a list of UserInfo; any
                            // exception thrown here, including from getResult, is logged and
                            // shown.
                            setListAdapter(initAdapter((List<UserInfo>) result.getResult()));
                            setListShown(true);
                        }
                    }
                    catch (Throwable e)
                    {
                        Logger.showAndLog(e);
                    }
                }
            };
        }

        /**
         * Callbacks for DeleteUsersTask; after completion the list is always reloaded, whether
         * deletion succeeded or not.
         */
        public TaskFragment.TaskCallbacks getDeleteUsersTaskCallbacks()
        {
            return new TaskFragment.TaskCallbacks()
            {
                @Override
                public void onUpdateUI(Object state)
                {
                }

                @Override
                public void onPrepare(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onResumeUI(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onSuspendUI(Bundle args)
                {
                }

                @Override
                public void onCompleted(Bundle args, TaskFragment.Result result)
                {
                    try
                    {
                        // getResult is called only so a task failure reaches the catch block; its
                        // value is unused.
                        result.getResult();
                        UserSettings s = UserSettings.getSettings(getActivity());
                        String adminKey = s.getAdminCertName();
                        // If the stored admin certificate name is among the deleted ids, the
                        // "admin_cert_name" preference is removed so it no longer names a deleted
                        // entry.
                        if (adminKey != null)
                        {
                            ArrayList<String> names = args.getStringArrayList(ARG_SELECTED_USERS);
                            if (names.contains(adminKey))
                                s.getSharedPreferences().edit().remove("admin_cert_name").commit();
                        }
                    }
                    catch (Throwable e)
                    {
                        Logger.showAndLog(e);
                    }
                    // Outside the try block so a failed deletion still refreshes the list.
                    startLoadTask();
                }
            };
        }

        /**
         * Callbacks for the group-creation task. On success the selected users and the new group
         * name are returned to the caller and the activity finishes. On failure the list is shown
         * again so the person can retry.
         */
        public TaskFragment.TaskCallbacks getCreateGroupTaskCallbacks()
        {
            return new TaskFragment.TaskCallbacks()
            {
                @Override
                public void onUpdateUI(Object state)
                {
                }

                @Override
                public void onPrepare(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onResumeUI(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onSuspendUI(Bundle args)
                {
                }

                @Override
                public void onCompleted(Bundle args, TaskFragment.Result result)
                {
                    try
                    {
                        result.getResult();
                        Intent i = getResultIntent(args.getStringArrayList(ARG_SELECTED_USERS));
                        // The group name comes from the task arguments, not from the list
                        // selection, because this path handles several selected entries.
                        i.putExtra(ARG_USER_GROUP_NAME, args.getString(ARG_USER_GROUP_NAME));
                        getActivity().setResult(RESULT_OK, i);
                        getActivity().finish();
                    }
                    catch (Throwable e)
                    {
                        Logger.showAndLog(e);
                        setListShown(true);
                    }
                }
            };
        }

        /**
         * Callbacks for ImportCertTask; failures are only logged and shown, and the list is
         * reloaded in every case.
         */
        public TaskFragment.TaskCallbacks getImportCertTaskCallbacks()
        {
            return new TaskFragment.TaskCallbacks()
            {
                @Override
                public void onUpdateUI(Object state)
                {
                }

                @Override
                public void onPrepare(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onResumeUI(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onSuspendUI(Bundle args)
                {
                }

                @Override
                public void onCompleted(Bundle args, TaskFragment.Result result)
                {
                    try
                    {
                        result.getResult();
                    }
                    catch (Throwable e)
                    {
                        Logger.showAndLog(e);
                    }
                    startLoadTask();
                }
            };
        }

        /**
         * Callbacks for the server import. The reload starts first, then a false result opens the
         * offer dialog for the requested user id.
         */
        public TaskFragment.TaskCallbacks getImportCertFromServerTaskCallbacks()
        {
            return new TaskFragment.TaskCallbacks()
            {
                @Override
                public void onUpdateUI(Object state)
                {
                }

                @Override
                public void onPrepare(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onResumeUI(Bundle args)
                {
                    setListShown(false);
                }

                @Override
                public void onSuspendUI(Bundle args)
                {
                }

                @Override
                public void onCompleted(Bundle args, TaskFragment.Result result)
                {
                    startLoadTask();
                    try
                    {
                        // The result is unboxed as Boolean, so a null result throws here and is
                        // logged and shown by the catch block.
                        if (!(Boolean) result.getResult())
                        {
                            InstallCSEmailOfferDialog.newInstance(args.getString("com.galronix.cybersafe.mobile.USER_ID")).show(getFragmentManager(), "AskUserIdDialog");
                        }
                    }
                    catch (Throwable e)
                    {
                        Logger.showAndLog(e);
                    }
                }
            };
        }

        private ArrayAdapter<UserInfo> initAdapter(List<UserInfo> items)
        {
            return new ListViewAdapter(getActivity(), items);
        }

        /**
         * Each call adds a new LoadUsersTask fragment under the same "LoadTask" tag.
         */
        private void startLoadTask()
        {
            getFragmentManager()
                    .beginTransaction()
                    .add(LoadUsersTask.newInstance(), "LoadTask")
                    .commit();
        }

        private void startImportKeyTask(Uri locationUri, String password)
        {
            getFragmentManager()
                    .beginTransaction()
                    .add(ImportCertTask.newInstance(locationUri, password), "ImportCertTask")
                    .commit();
        }

        private void addUserFromServer()
        {
            AskUserIdDialog dlg = AskUserIdDialog.newInstance();
            dlg.show(getFragmentManager(), "AskUserIdDialog");
        }

        /**
         * Groups are passed twice: getSelectedUsers(false) lists every checked id, group ids
         * included, and getSelectedGroups lists only the group ids. For checked user x and group
         * G, the task receives [x, G] and [G].
         */
        private void deleteSelectedUsers()
        {
            getFragmentManager()
                    .beginTransaction()
                    .add(DeleteUsersTask.newInstance(getSelectedUsers(false), getSelectedGroups()), "DeleteUsersTask")
                    .commit();
        }



        /**
         * Users are expanded from groups, but the dialog decision uses the unexpanded count.
         * Checking one group G with members a and b returns [a, b] with group name G at once.
         * Checking users x and y, or G plus x, opens the group-name dialog with the expanded list.
         */
        private void askGroupNameAndReturnSelectedUsers() {
            ArrayList<String> selectedUsers = getSelectedUsers(true);
            if (getSelectedUsers(false).size() > 1)
                askGroupNameAndReturnResult(selectedUsers);
            else {
                ArrayList<String> selectedGroups = getSelectedGroups();
                Intent i = getResultIntent(selectedUsers);
                // With at most one entry checked there is at most one group here, so a single
                // checked group's id becomes the group name. With nothing checked, an empty user
                // list is still returned with RESULT_OK.
                if (selectedGroups.size() > 0)
                    i.putExtra(ARG_USER_GROUP_NAME, selectedGroups.get(0));
                getActivity().setResult(RESULT_OK, i);
                getActivity().finish();
            }
        }

        private void askGroupNameAndReturnResult(ArrayList<String> selectedUsers)
        {
            AskUserGroupNameDialog dlg = AskUserGroupNameDialog.newInstance(selectedUsers);
            dlg.show(getFragmentManager(), "AskUserGroupNameDialog");
        }

        /**
         * The caller's own extras are copied back onto the result, so the caller receives its
         * arguments plus the selection, and the selection replaces any extra with the same key.
         */
        private Intent getResultIntent(ArrayList<String> selectedUsers)
        {
            Bundle extras = getActivity().getIntent().getExtras();
            Intent i = new Intent();
            if (extras != null)
                i.putExtras(extras);
            i.putStringArrayListExtra(ARG_SELECTED_USERS, selectedUsers);
            return i;
        }

        private ArrayList<String> getSelectedGroups()
        {
            // Checked-position arrays can keep positions whose value was set back to false after
            // unchecking, so each entry's value is tested before use.
            SparseBooleanArray sba = getListView().getCheckedItemPositions();
            ListView lv = getListView();
            ArrayList<String> groups = new ArrayList<String>();
            for (int i = 0; i < sba.size(); i++)
            {
                if (sba.valueAt(i))
                {
                    UserInfo item = (UserInfo) lv.getItemAtPosition(sba.keyAt(i));
                    if (item.isGroup)
                        groups.add(item.id);
                }
            }
            return groups;
        }

        private ArrayList<String> getSelectedUsers(boolean expandGroups)
        {
            SparseBooleanArray sba = getListView().getCheckedItemPositions();
            ListView lv = getListView();
            ArrayList<String> users = new ArrayList<String>();
            for (int i = 0; i < sba.size(); i++)
            {
                if (sba.valueAt(i))
                {
                    UserInfo item = (UserInfo) lv.getItemAtPosition(sba.keyAt(i));
                    // Group members are added only if not already present, which removes
                    // duplicates shared between groups. Directly checked ids are appended without
                    // that check, so a user checked after a group containing it appears twice.
                    if (item.isGroup && expandGroups)
                    {
                        for (String gu : item.groupUsers)
                        {
                            if (!users.contains(gu))
                                users.add(gu);
                        }
                    }
                    else
                        users.add(item.id);
                }
            }
            return users;
        }

        /**
         * True as soon as any position is checked; used only by the pre-Honeycomb options menu.
         */
        private boolean hasSelectedItems()
        {
            SparseBooleanArray cp = getListView().getCheckedItemPositions();
            for (int i = 0; i < cp.size(); i++)
            {
                if (cp.valueAt(i))
                    return true;
            }
            return false;
        }

        /**
         * Queue of deferred activity-result actions, filled in onActivityResult and drained in
         * onResume.
         */
        private final ActivityResultHandler _resHandler = new ActivityResultHandler();
        /**
         * Set in onActivityCreated and read by the action mode, the options menu and each row's
         * checkbox visibility.
         */
        private boolean _isSelectMode;

        /**
         * Renders each UserInfo as a row with its id, bold for groups, and one icon shared by all
         * rows.
         */
        private class ListViewAdapter extends ArrayAdapter<UserInfo>
        {
            private final Drawable _icon;

            public ListViewAdapter(Context context, List<UserInfo> backingList)
            {
                super(context, R.layout.user_list_row, backingList);
                _icon = getResources().getDrawable(R.drawable.ic_user);
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                // Every call inflates a new row; convertView is not reused.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.user_list_row, null);
                UserInfo item = getItem(position);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(item.id);
                tv.setTypeface(null, item.isGroup ? Typeface.BOLD : Typeface.NORMAL);
                // Checkboxes appear in select mode or on pre-Honeycomb devices; the list's checked
                // state, not the checkbox, is the source of truth.
                if (_isSelectMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    CheckBox cb = (CheckBox) v.findViewById(android.R.id.checkbox);
                    cb.setVisibility(View.VISIBLE);
                    cb.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Toggles the list's own checked state for this position, so selection
                            // survives rows being rebuilt.
                            getListView().setItemChecked(position,
                                    !getListView().isItemChecked(position));
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                                getActivity().supportInvalidateOptionsMenu();
                        }
                    });
                    // Set after the listener is attached so a rebuilt row reflects the list's
                    // current checked state.
                    cb.setChecked(getListView().isItemChecked(position));
                }
                ImageView im = (ImageView) v.findViewById(android.R.id.icon);
                im.setImageDrawable(_icon);
                return v;
            }
        }
    }
}
