/*
 * Runs the file-manager list screen and turns its option-menu and long-press context-menu commands
 * into file work: clipboard copy or cut, paste, delete or wipe, rename, send, copy to a temp
 * location, cloud sharing and cloud-folder encryption. Most commands take the paths of the checked
 * records, or of the long-pressed record when nothing is checked. They then either start a
 * FileOpsService operation or open an activity or dialog whose result comes back through
 * onActivityResult. Those results are wrapped in Runnables and given to _resHandler, and onResume
 * calls its handle(). The launch intent's action and the fragment arguments set the pick, send and
 * allowed-location flags in onCreate. Both menus are prepared by the same helpers through the
 * MenuItemCollection adapter.
 */
package com.brinetro.eds.android.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.galronix.cybersafe.mobile.certs.activities.AdminKeyActivity;
import com.galronix.cybersafe.mobile.certs.activities.UserManagerActivity;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.galronix.cybersafe.mobile.sync.SyncState;
import com.galronix.cybersafe.mobile.sync.dialogs.CloudShareCompletedDialog;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.activities.ContainerSettingsActivity;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.DummyUpDirRecord;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.activities.filemanager.IFSBrowserRecord;
import com.brinetro.eds.android.dialogs.DeleteConfirmationDialog;
import com.brinetro.eds.android.dialogs.HintsDialog;
import com.brinetro.eds.android.dialogs.RenameFileDialog;
import com.brinetro.eds.android.dialogs.SelectSafeForFileSharingDialog;
import com.brinetro.eds.android.dialogs.SelectSafeForSyncDialog;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.ContentResolverFs;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.iconcontextmenu.IconContextMenu;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.ContentResolverLocation;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.service.CopyFilesTask;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.fs.util.SrcDstPlain;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.fs.util.SrcDstSingle;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.GDriveLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.Mountable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class ContainerBrowserFragment extends FSBrowserFragment
{
	/**
	 * Copies the launching intent's extras into the fragment arguments and adds a flag for pick or
	 * send launches. ACTION_SEND and ACTION_SEND_MULTIPLE both set ARG_IS_ACTION_SEND, which
	 * onCreate later reads into _isActionSend.
	 */
	public static ContainerBrowserFragment newInstance(Intent intent)
	{
		Bundle b = intent.getExtras();
		// A new Bundle built from the extras, so the putBoolean calls below add to the arguments
		// rather than to the intent's own extras.
		Bundle args = b != null ? new Bundle(b) : new Bundle();
		String act = intent.getAction();
		if(Intent.ACTION_PICK.equals(act))
			args.putBoolean("action_pick", true);
		else if(Intent.ACTION_SEND.equals(act) || Intent.ACTION_SEND_MULTIPLE.equals(act))
			args.putBoolean(ARG_IS_ACTION_SEND, true);

		ContainerBrowserFragment f = new ContainerBrowserFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Opens a chooser that sends local files as file URIs built from each path string. With more
	 * than one path the type is the wildcard and EXTRA_STREAM holds a list; with exactly one, its
	 * extension picks the MIME type. The list must hold at least one path, because the single case
	 * reads element 0.
	 */
	public static void sendFiles(Context context, List<Path> fileList)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The inner intent and the chooser both carry FLAG_ACTIVITY_NEW_TASK, so the call also
		// works when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(fileList.size()>1)
		{
			intent.setType("*/*");
			ArrayList<Uri> uris = new ArrayList<>();
			for (Path p : fileList)
				uris.add(Uri.fromFile(new File(p.getPathString())));
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		else
		{
			Path p = fileList.get(0);
			// The extension is lowercased with the current configuration locale before the lookup,
			// e.g. "JPG" becomes "jpg" and maps to image/jpeg.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(p.getFileExtension().
					toLowerCase(context.getResources().getConfiguration().locale));
			// An unknown extension sets the type to an empty string instead of passing null.
			intent.setType(mimeType != null ? mimeType : "");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(p.getPathString())));
		}
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.send_files_to));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * Argument keys read in onCreate; the ARG_ALLOW_* values override the browse permissions that
	 * the constructor sets to true.
	 */
	public static final String 
		TAG = "ContainerBrowserFragment",
		ARG_IS_ACTION_SEND = "action_send",
		ARG_ALLOW_BROWSE_DEVICE = "allow_browse_device",
		ARG_ALLOW_BROWSE_CONTAINER = "allow_browse_container",
		ARG_ALLOW_BROWSE_CLOUD_STORAGES = "allow_browse_cloud_storages",
		ARG_ALLOW_BROWSE_NETWORK_SHARES = "allow_browse_network_shares";
	/**
	 * ARG_WIPE_FILES travels in the bundle built by confirmDelete and read by deleteFiles. ARG_CUT
	 * is stored with clipboard paths and read by pasteRecords.
	 */
	private static final String
		ARG_WIPE_FILES = "wipe_files",
		ARG_CUT = "cut";
	
	/**
	 * Request codes matched in onActivityResult; any other code goes to the superclass.
	 */
	private static final int
		REQUEST_PICK_LOCATION = 201,
		REQUEST_SELECT_USERS = 202,
		REQUEST_SELECT_LOCATION_FOR_SHARING = 203,
		REQUEST_ADD_CERT = 204;
		
	/**
	 * Every kind of location is browsable by default; onCreate narrows this from the arguments.
	 */
	public ContainerBrowserFragment()
	{
		_allowBrowseDevice = true;
		_allowBrowseContainer = true;
		_allowBrowseCloudStorages = true;
		_allowBrowseNetworkShares = true;
		
	}
	
	/**
	 * The flags are set before super.onCreate runs, so the base class's own onCreate already sees
	 * them. File, folder and multi-selection and creating new items are always enabled on this
	 * screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		if(args != null)
		{
			_isActionSend = args.getBoolean(ARG_IS_ACTION_SEND, _isActionSend);	
			_allowBrowseContainer = args.getBoolean(ARG_ALLOW_BROWSE_CONTAINER, _allowBrowseContainer);
			_allowBrowseDevice = args.getBoolean(ARG_ALLOW_BROWSE_DEVICE, _allowBrowseDevice);		
			_allowBrowseCloudStorages = args.getBoolean(ARG_ALLOW_BROWSE_CLOUD_STORAGES, _allowBrowseCloudStorages);	
			_allowBrowseNetworkShares = args.getBoolean(ARG_ALLOW_BROWSE_NETWORK_SHARES, _allowBrowseNetworkShares);	
		}
		
		_allowFileSelect = true;
		_allowDirSelect = true;
		_allowMultiSelect = true;
		_allowCreateNew = true;
		super.onCreate(savedInstanceState);

		// select_location opens the location picker at once, limited to the allowed kinds; the
		// choice comes back as REQUEST_PICK_LOCATION.
		if(getArguments().getBoolean("select_location", false))
			changeLocation(_allowBrowseContainer, _allowBrowseDevice, _allowBrowseNetworkShares,
					_allowBrowseCloudStorages);

		// A SHARE_FILES launch starts the user-selection step and stays to receive the users;
		// a failure is shown and logged and closes the activity.
		if("com.brinetro.eds.android.SHARE_FILES".equals(getActivity().getIntent().getAction()))
		{
			try
			{
				cloudShareFiles();
			} catch (Exception e)
			{
				Logger.showAndLog(e);
				getActivity().finish();
			}
		}
		else if("com.brinetro.eds.android.SHOW_SHARING_COMPLETED_DIALOG".equals(getActivity().getIntent().getAction()))
			showSharingCompletedDialog();
	}

	/**
	 * Adds the paste button for send launches and a long-press handler that prepares and shows the
	 * icon context menu. Returns null when the base class produced no view, before any view
	 * lookups.
	 */
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if(view == null)
			return null;

		// The button is visible only while _isActionSend is true. Clicking it copies the received
		// streams into the current location and then ends send mode.
		final Button pasteButton = (Button) view.findViewById(R.id.fsbPasteButton);
		pasteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					pasteSentFiles();
					// The activity intent's action becomes ACTION_MAIN, so the screen no longer
					// reads as a send launch.
					Intent i = getActivity().getIntent();
					i.setAction(Intent.ACTION_MAIN);
					getActivity().setIntent(i);
					// Cleared after the paste so later menu preparation stops treating the screen
					// as an ACTION_SEND target; in the arguments too, for a re-created fragment.
					_isActionSend = false;
					getArguments().putBoolean(ARG_IS_ACTION_SEND, false);
					pasteButton.setVisibility(View.GONE);
					((FileManagerActivity)getActivity()).reloadDrawer();
				} catch (IOException e)
				{
					Logger.showAndLog(e);
				}
			}
		});

        pasteButton.setVisibility(_isActionSend ? View.VISIBLE : View.GONE);


		// One context menu instance is built per created view and reused for every long press.
		final IconContextMenu cm = initContextMenu();
		_fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Items are prepared for this position before the menu is shown; the long-pressed
				// record counts as the selection only when nothing is checked.
				ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(view, position, id);
				onPrepareContextMenu(cm, info);
				cm.show(info);
				// Returning true consumes the long press, so no normal item click follows.
				return true;
			}
		});

        return view;
    }

	protected int getNewDirMenuItemId()
	{
		return R.id.new_dir;
	}
	
	protected int getLayoutResId()
	{
		return R.layout.container_browser;
	}

	/**
	 * Handles items from the icon context menu. Each command acts on the checked records, or on
	 * the record at info.position when nothing is checked. An exception is shown and logged, and
	 * the call then falls through to the superclass like an unhandled item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        IFSBrowserRecord fileRecord = (IFSBrowserRecord) _fileListView.getItemAtPosition(info.position);
                    	
        // A position with no record leaves the item to the superclass.
        if(fileRecord == null)
            return super.onContextItemSelected(item);
        
		try
		{
	        switch (item.getItemId()) 
	        {
	        case R.id.delete:
	            confirmDelete(fileRecord, false);
	            return true;
	        case R.id.properties:
	            openProperties(fileRecord);
				return true;
	        case R.id.copy:
	            copyToClipboard(fileRecord, false);
	            return true;
	        case R.id.cut:
	            copyToClipboard(fileRecord, true);
	            return true;
	        case R.id.paste:
	            pasteRecords();
	            return true;
	        case R.id.rename:
	        	renameSelectedRecord(fileRecord);                    
	            return true;
	        case R.id.send_to:
	        	sendFiles(fileRecord);
	            return true;
	        case R.id.wipe:
	            confirmDelete(fileRecord, true);
	            return true;
	        case R.id.share:
	        	// The position is passed instead of the record; cloudShareFiles(int) looks the
	        	// record up again from the list.
	        	cloudShareFiles(info.position);
	        	return true;
			case R.id.encrypt:
				encryptSelectedCloudFolders(fileRecord);
				return true;
			case R.id.encrypt_and_sync:
				encryptAndSyncSelectedCloudFolder(fileRecord);
				return true;
	        default:
	            break;
	        }
		}
		catch(Exception e)
		{
			Logger.showAndLog(e);
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    // Only file_browser_menu is inflated here; the superclass method is not called.
	    inflater.inflate(R.menu.file_browser_menu, menu);
	}

	/**
	 * Visibility follows the current selection. File-operation and encryption items come from the
	 * shared helpers, while share-with-me, select-all and unselect-all are decided here.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		ArrayList<IFSBrowserRecord> selectedFiles = getSelectedRecords();

		MenuItemCollection items = new OptionsMenuItemCollection(menu);

		prepareFileOpsMenu(items, selectedFiles);
		prepareEncryptAndSyncMenu(items, selectedFiles);

		Location loc = getHost().getLocation();
    	// The adapter check treats a list that is not loaded yet as having no selection.
    	boolean hasSelectedFiles = getHost().getAdapter()!=null && selectedFiles.size() > 0;


		MenuItem menuItem = menu.findItem(R.id.share_with_me);
		menuItem.setVisible(loc instanceof GDriveLocation);

		Collection<IFSBrowserRecord> selectableFiles = getSelectableFiles();

		menuItem = menu.findItem(R.id.select_all);
		// Select all shows only while some selectable record is still unchecked, e.g. 3 selectable
		// with 2 selected shows it, 3 of 3 hides it. In pick mode it also needs multi-select to be
		// allowed.
		menuItem.setVisible((!isSelectionMode() || allowMultiSelect()) &&
				!selectableFiles.isEmpty() &&
				selectedFiles.size()<selectableFiles.size() &&
				(!isActionPick() || _allowMultiSelect)
		);

		menuItem = menu.findItem(R.id.unselect_all);
		// Unselect all needs at least one checked record and a loaded adapter.
		menuItem.setVisible((!isSelectionMode() || allowMultiSelect()) && hasSelectedFiles
		);


	}

	/**
	 * The superclass gets the first chance at the item. Toolbar commands pass null as the context
	 * record, so they act only on checked records. An exception returns false after it is shown
	 * and logged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if(super.onOptionsItemSelected(menuItem))
			return true;
			
		try
		{
			switch (menuItem.getItemId())
			{
			case R.id.multi_select:
				toggleMultiSelect();
				break;
			case R.id.copy:
				copyToClipboard(null, false);
				break;
			case R.id.cut:
				copyToClipboard(null, true);
				break;
			case R.id.paste:
				pasteRecords();
				break;
			case R.id.delete:
				confirmDelete(null, false);
				break;
			case R.id.properties:
				openProperties(null);
				break;
			case R.id.copy_to_temp:
				copyFilesToTempLocation(null);
				break;
			case R.id.wipe:
				confirmDelete(null, true);
				break;
			case R.id.share:
				// -1 means no context row, so only checked records are shared.
				cloudShareFiles(-1);
				break;
			case R.id.encrypt:
				encryptSelectedCloudFolders(null);
				break;
			case R.id.encrypt_and_sync:
				encryptAndSyncSelectedCloudFolder(null);
				break;
			case R.id.share_with_me:
				openSharedWithMeFiles();
				break;
			case R.id.select_all:
				selectAll();
				break;
			case R.id.unselect_all:
				unselectAll();
				break;

			default:
				return false;
			}
		}
		catch(Exception e)
		{
			Logger.showAndLog(e);
			return false;
		}
		return true;
	}	

	/**
	 * Results for the pick, user-selection and sharing-location requests are wrapped in Runnables
	 * and given to _resHandler instead of being handled here; onResume calls _resHandler.handle().
	 * The certificate result is handled at once.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_PICK_LOCATION:
			// A result without a data URI is ignored, just like a cancelled pick.
			if(resultCode == Activity.RESULT_OK && data.getData() != null)
			{
				_resHandler.addResult(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Location newLocation = _locationsManager.getLocation(data.getData());
							getHost().goTo(newLocation);
						} catch (Exception e)
						{
							Logger.showAndLog(e);
						}
					}
				});
			}
			break;
		case REQUEST_SELECT_USERS:
			if(resultCode == Activity.RESULT_OK)
			{
				_resHandler.addResult(new Runnable()
				{
					@Override
					public void run()
					{
						ArrayList<Path> paths = new ArrayList<>();
						try
						{
							// Reads the source location from the result intent and fills paths
							// from it. The target container is looked up from the "container" URI
							// extra, and the chosen users and group name come from their own
							// extras.
							Location srcLoc = _locationsManager.getFromIntent(data, paths);
							startCloudShareTask(
									(ContainerBasedLocationSpec) _locationsManager.getLocation(data.<Uri>getParcelableExtra("container")),
									srcLoc,
									paths,
									data.getStringArrayListExtra("com.galronix.cybersafe.mobile.SELECTED_USERS"),
									data.getStringExtra("com.galronix.cybersafe.mobile.USER_GROUP_NAME"));
						}
						catch(Exception e)
						{
							Logger.showAndLog(e);
						}
					}
				});
			}
			break;			
		case REQUEST_SELECT_LOCATION_FOR_SHARING:
			if(resultCode == Activity.RESULT_OK && data.getData() != null)
			{
				_resHandler.addResult(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							ContainerBasedLocationSpec cont = (ContainerBasedLocationSpec) _locationsManager.getLocation(data.getData());
							// Shares the current selection into the chosen container; that call
							// throws if the container is not open or has sync disabled.
							cloudShareFiles(cont, null);
						} catch (Exception e)
						{
							Logger.showAndLog(e);
						}
					}
				});
			}
			break;
			case REQUEST_ADD_CERT:
				if(resultCode == Activity.RESULT_OK)
				{
					ArrayList<Path> paths = new ArrayList<>();
					// After an admin certificate is added, encryption resumes for the location and
					// paths that checkAdminCert stored in the intent.
					CloudStorageLocationBase cloudLocation = (CloudStorageLocationBase) _locationsManager.getFromIntent(data, paths);
					encryptCloudFolders(cloudLocation, paths);
				}
				break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Renames by moving between two copies of the current location. Their paths are the current
	 * folder combined with the old and the new name, e.g. docs + a.txt and docs + b.txt, and the
	 * move runs through FileOpsService.
	 */
	public void renameFile(String oldName, String newName)
	{
		try
		{			
			Location loc = getHost().getLocation();
			Path curPath = loc.getCurrentPath();						
			Location srcLoc = loc.copy();
			srcLoc.setCurrentPath(curPath.combine(oldName));				
			Location dstLoc = loc.copy();
			dstLoc.setCurrentPath(curPath.combine(newName));
			FileOpsService.moveFiles(getActivity(), new SrcDstSingle(srcLoc, dstLoc), false);			
		}
		catch (IOException e)
		{
			Logger.showAndLog(e);
		}
	}

	/**
	 * Rebuilds the location and paths from the bundle made by confirmDelete and starts a wipe or a
	 * plain delete. Drive locations use the plain source list; every other location goes through
	 * SrcDstRec.
	 */
	public void deleteFiles(Bundle opts)
	{
		ArrayList<Path> paths = new ArrayList<>();	
		Location loc = LocationsManagerSpec.getLocationsManager().getFromBundle(opts, paths);
		ISrcDstCollection targets;
		try
		{
			if(loc instanceof GDriveLocation)
				targets = SrcDstPlain.fromPathsNoDest(loc, paths);
			else
				targets = SrcDstRec.fromPathsNoDest(loc, true, paths);
		}
		catch (IOException e)
		{
			Logger.showAndLog(e);
			return;
		}

		// The wipe flag defaults to true when it is absent, so a bundle without it wipes.
		if(opts.getBoolean(ARG_WIPE_FILES, true))
			FileOpsService.wipeFiles(getActivity(), targets);
		else
			FileOpsService.deleteFiles(getActivity(), targets);
		// The toast is shown right after the service call, before any result of the delete is
		// known.
		Toast.makeText(getActivity(), R.string.delete_operation_started, Toast.LENGTH_SHORT).show();		
	}
	
	/**
	 * Falls back to the long-pressed record only when nothing is checked, and never uses the
	 * parent-folder entry as that fallback. With nothing checked and a null context record, the
	 * list is empty.
	 */
	public ArrayList<IFSBrowserRecord> getSelectedRecords(IFSBrowserRecord contextRecord)
	{
    	ArrayList<IFSBrowserRecord> result = getSelectedRecords();
		if(result.size() == 0 && contextRecord != null && !(contextRecord instanceof DummyUpDirRecord))
			result.add(contextRecord);
		return result;
    }

	public ArrayList<Path> getSelectedPaths(IFSBrowserRecord contextRecord)
	{
		return getPathsFromRecords(getSelectedRecords(contextRecord));
	}
	
	public boolean allowBrowseContainer()
	{
		return _allowBrowseContainer;	
	}
	
	public boolean allowBrowseCloudStorages()
	{
		return _allowBrowseCloudStorages;
	}
	
	public boolean allowBrowseDevice()
	{
		return _allowBrowseDevice;
	}
	
	public boolean allowBrowseNetworkShares()
	{
		return _allowBrowseNetworkShares;
	}

	/**
	 * Opens the location list in selection mode with the kinds that may be picked. The chosen URI
	 * returns under REQUEST_PICK_LOCATION, and onActivityResult then navigates to it.
	 */
	public void changeLocation(boolean allowContainers, boolean allowDevice, boolean allowSMB, boolean allowCloudStorage)
	{
		Intent intent = new Intent(getActivity(), LocationsListActivity.class);
		intent.setAction("com.brinetro.eds.android.action.SELECT_LOCATION");
		intent.putExtra("com.brinetro.eds.android.allow_containers", allowContainers);
		intent.putExtra("com.brinetro.eds.android.allow_device", allowDevice);
		intent.putExtra("com.brinetro.eds.android.allow_cloud_storages", allowCloudStorage);
		intent.putExtra("com.brinetro.eds.android.allow_smb", allowSMB);
        startActivityForResult(intent, REQUEST_PICK_LOCATION);
    }

	/**
	 * Shares the selected paths from the current location, leaving out those that SyncState
	 * reports as ignored.
	 */
	public void cloudShareFiles(ContainerBasedLocationSpec syncLoc, IFSBrowserRecord contextRecord) throws UserException
	{
		cloudShareFiles(syncLoc, getRealLocation(), getSelectedPathsForCloudShare(getSelectedPaths(contextRecord)));
	}

	/**
	 * The container must be open or mounted and have sync enabled; otherwise a UserException is
	 * thrown before any activity starts. Source location and paths go into the intent, and the
	 * REQUEST_SELECT_USERS handler reads them back from the result intent.
	 */
	public void cloudShareFiles(ContainerBasedLocationSpec syncLoc, Location srcLocation, ArrayList<Path> paths) throws UserException
	{
		if(!syncLoc.isOpenOrMounted() || !syncLoc.isSyncEnabled())
			throw new UserException(getActivity(), R.string.err_enable_cloud_sync);
		Intent i = new Intent(getActivity(), UserManagerActivity.class);
		i.setAction("com.galronix.cybersafe.mobile.SELECT_USERS");
		LocationsManagerSpec.storePathsInIntent(i, srcLocation, paths);
		i.putExtra("container", syncLoc.getLocationUri());
		startActivityForResult(i, REQUEST_SELECT_USERS);
		// Multi-select ends as soon as the user-selection screen is launched, not when sharing
		// finishes.
		turnMultiSelectOff();
	}

	/**
	 * Opens the container settings with the enable-sharing action and the cloud folder's URI as an
	 * extra; no result is awaited.
	 */
	public void encryptAndSyncCloudFolder(CloudStorageLocationBase targetLocation, ContainerBasedLocationSpec container)
	{
		Intent intent = new Intent(getActivity(), ContainerSettingsActivity.class);
		intent.setData(container.getLocationUri());
		intent.putExtra("com.brinetro.eds.android.REMOTE_LOCATION_URI", targetLocation.getLocationUri());
		intent.setAction("com.brinetro.eds.android.ACTION_ENABLE_SHARING");
		startActivity(intent);
	}
	
	/**
	 * Once any record is checked, the properties pane gets a null record, which stands for the
	 * selection instead of a single file.
	 */
	protected void onSelectionChanged()
	{
		super.onSelectionChanged();
		if(hasSelectedItems())
			getHost().showProperties(null, true);
	}

	/**
	 * When a file becomes current and nothing is checked, image MIME types open the photo view and
	 * anything else opens its properties. Folders, or a current file while records are checked,
	 * change nothing here.
	 */
	@Override
	protected void onCurrentFileChanged(IFSBrowserRecord record)
	{
		super.onCurrentFileChanged(record);

		FileManagerActivity act = getHost();
		if (record != null && record.isFile() && !hasSelectedItems())
		{
			if(record.isFile() && FileOpsService.getMimeTypeFromExtension(getActivity(), record.getPath()).startsWith("image/"))
				act.showPhoto(record, true);
			else
				act.showProperties(record, true);
		}
	}

	/**
	 * Shows at most one hint per call. Inside a container it shows the container hint; for any
	 * other location it shows the device hint. Once that hint has been seen, a post-copy hint
	 * shows instead, when the clipboard holds paths from the other kind of location. Nothing
	 * happens in pick or select-location mode or when hints are disabled.
	 */
	public void showHintsIfNeeded()
	{
		if(!isActionPick() &&
				!getArguments().getBoolean("select_location", false) &&
				!_settings.isHintDisabled())
		{
			Location loc = getHost().getLocation();
			if(loc instanceof ContainerBasedLocation)
			{
				if(HintsDialog.isVisitedHint("file_manager_container", _settings) &&
						!HintsDialog.isVisitedHint("file_manager_post_copy_container", _settings))
				{
					LocationsManagerSpec.PathsStore ps = _locationsManager.getFromClipboard();
					if (ps != null)
					{
						Location clipLoc = ps.getLocation();
						// Inside a container the post-copy hint needs a device clipboard source,
						// e.g. phone files copied and then brought into the container.
						if (clipLoc instanceof DeviceBasedLocation)
							HintsDialog.showDialogIfNeeded(getFragmentManager(), "file_manager_post_copy_container", _settings);
					}
				}
				else
					HintsDialog.showDialogIfNeeded(getFragmentManager(), "file_manager_container", _settings);
			}
			else
			{
				if(HintsDialog.isVisitedHint("file_manager_device", _settings) &&
						!HintsDialog.isVisitedHint("file_manager_post_copy_device", _settings))
				{
					LocationsManagerSpec.PathsStore ps = _locationsManager.getFromClipboard();
					if (ps != null)
					{
						Location clipLoc = ps.getLocation();
						// The device-side post-copy hint needs the clipboard source to be a
						// container.
						if (clipLoc instanceof ContainerBasedLocation)
							HintsDialog.showDialogIfNeeded(getFragmentManager(), "file_manager_post_copy_device", _settings);
					}
				}
				else
					HintsDialog.showDialogIfNeeded(getFragmentManager(), "file_manager_device", _settings);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Queued activity results are handed over only after the base resume has run.
		_resHandler.handle();
	}
	
	public void setHaveCloudConf(boolean haveCloudConf)
	{
		
	}
	
	/**
	 * The location shown by the host activity, used as the source for selections and for menu
	 * decisions.
	 */
	private Location getRealLocation()
	{
		return getHost().getLocation();
	}

	/**
	 * The browse permissions start true and may be narrowed by arguments. _isActionSend marks a
	 * launch that received files to paste; while it is set, most file operations are hidden.
	 */
	private boolean _allowBrowseDevice;
	private boolean _allowBrowseContainer;
	private boolean _allowBrowseCloudStorages;
	private boolean _allowBrowseNetworkShares;
	private boolean _isActionSend;

	/**
	 * Holds the result callbacks created in onActivityResult until onResume calls handle().
	 */
	private final ActivityResultHandler _resHandler = new ActivityResultHandler();
	
	/**
	 * Encryption items appear only for cloud storage locations, and not while the host activity is
	 * reading a folder.
	 */
	private boolean showEncryptMenu(Location loc)
	{
		return loc instanceof CloudStorageLocationBase && !isReadingDir();		
	}

	/**
	 * Without an attached activity this returns false.
	 */
	private boolean isReadingDir()
	{
		FileManagerActivity act = (FileManagerActivity) getActivity();
		return act != null && act.isReadingDir();
	}

	/**
	 * Collects the list items whose record allows selection; the select-all check compares this
	 * count with the number of selected records.
	 */
	private Collection<IFSBrowserRecord> getSelectableFiles()
	{
		ArrayList<IFSBrowserRecord> res = new ArrayList<>();
		ListView lv = getListView();
		for(int i = 0; i < lv.getCount(); i++)
		{
			IFSBrowserRecord rec = (IFSBrowserRecord) lv.getItemAtPosition(i);
			if(rec.allowSelect())
				res.add(rec);
		}
		return res;
	}

	/**
	 * Turns multi-select on and checks every selectable row. Only the last checked record goes to
	 * onItemChecked, once, instead of once per row. With no selectable row the menu is not
	 * refreshed.
	 */
	private void selectAll()
	{
		turnMultiSelectOn();
		ListView lv = getListView();
		IFSBrowserRecord lr = null;
		for(int i = 0; i < lv.getCount(); i++)
		{
			IFSBrowserRecord rec = (IFSBrowserRecord) lv.getItemAtPosition(i);
			if(rec.allowSelect())
			{
				lv.setItemChecked(i, true);
				lr = rec;
			}
		}
		if(lr != null)
		{
			onItemChecked(lr);
			CompatHelper.invalidateOptionsMenu(getActivity());
		}
	}

	/**
	 * Unchecks every checked row. If any changed, it fires onSelectionChanged once and refreshes
	 * the menu.
	 */
	private void unselectAll()
	{
		ListView lv = getListView();
		IFSBrowserRecord lr = null;
		for(int i = 0; i < lv.getCount(); i++)
		{
			IFSBrowserRecord rec = (IFSBrowserRecord) lv.getItemAtPosition(i);
			if(lv.isItemChecked(i))
			{
				lv.setItemChecked(i, false);
				lr = rec;
			}
		}
		if(lr != null)
		{
			onSelectionChanged();
			CompatHelper.invalidateOptionsMenu(getActivity());
		}
	}

	/**
	 * Sharing is offered outside pick mode when at least one selected path is not ignored by sync.
	 */
	private boolean canShareSelectedFiles(Iterable<IFSBrowserRecord> selectedFiles)
	{
		return
				!isActionPick() &&
				!getSelectedPathsForCloudShare(getPathsFromRecords(selectedFiles)).isEmpty();
	}
	
	private void toggleMultiSelect()
	{
		// mode 1 is the multi-select mode
		if(getCurrentMode() == MODE_MULTI_SELECT)
			turnMultiSelectOff();
		else
			turnMultiSelectOn();
	}

	/**
	 * Pairs each source path with the current location as the destination. The plain pairing is
	 * used only when both sides are Drive locations with the same id. Any other pair, including
	 * two Drive locations with different ids, goes through SrcDstRec with isDirLast.
	 */
	private ISrcDstCollection getSrcDsts(Location srcLocation, boolean isDirLast, Collection<? extends Path> paths) throws IOException
	{
		Location dstLocation = getHost().getLocation();
		return srcLocation instanceof GDriveLocation && dstLocation instanceof GDriveLocation && srcLocation.getId().equals(dstLocation.getId()) ?
				SrcDstPlain.fromPaths(srcLocation, dstLocation, paths) :
				SrcDstRec.fromPaths(srcLocation, getHost().getLocation(), isDirLast, paths);
	}
	
	/**
	 * Reads the streams named in the activity's send intent through the content resolver and
	 * starts receiving them into the current location.
	 */
	private void pasteSentFiles() throws IOException
	{
		FileManagerActivity activity = getHost();
		ISrcDstCollection recs = getSrcDsts(
				new ContentResolverLocation(activity),
				false,
				ContentResolverFs.fromSendIntent(activity.getIntent(),
						activity.getContentResolver()));
		FileOpsService.receiveFiles(getActivity(), recs, false);
		Toast.makeText(getActivity(), R.string.copy_operation_has_started, Toast.LENGTH_SHORT).show();		
	}	
	
	/**
	 * Reads the clipboard path store and moves when it was stored with the cut flag, copying
	 * otherwise; an empty clipboard does nothing. The cut flag is also passed as isDirLast to
	 * getSrcDsts.
	 */
	private void pasteRecords() throws IOException, ApplicationException
	{
		LocationsManagerSpec.PathsStore ps = LocationsManagerSpec.getLocationsManager().getFromClipboard();
		if (ps != null)
		{
			boolean cut = ps.getParamsStore().optBoolean(ARG_CUT, false);
			Location loc = getHost().getLocation();
			ISrcDstCollection recs = getSrcDsts(ps.getLocation(), cut, ps.getPathsStore());

			if (cut)
				FileOpsService.moveFiles(getActivity(), recs, false);
			else
				FileOpsService.copyFiles(getActivity(), recs, false);

			Toast.makeText(getActivity(), R.string.copy_operation_has_started, Toast.LENGTH_SHORT).show();
			// The post-paste hint is offered only when pasting into a container.
			if(loc instanceof ContainerBasedLocation)
				HintsDialog.showDialogIfNeeded(getFragmentManager(), "file_manager_post_paste", UserSettings.getSettings(getActivity()));
		}
	}
	
	/**
	 * Stores the selected paths of the current location with the cut flag in the clipboard path
	 * store, where pasteRecords reads them.
	 */
	private void copyToClipboard(IFSBrowserRecord contextRecord, boolean cut)  throws ApplicationException
	{
		ArrayList<Path> recs = getSelectedPaths(contextRecord);
		LocationsManagerSpec.PathsStore ps = _locationsManager.initPathsStore(getRealLocation(), recs);
		// A JSONException leaves the flag unset, and pasteRecords reads a missing flag as a copy.
		try { ps.getParamsStore().put(ARG_CUT, cut); } catch (JSONException e) {}
		_locationsManager.putToClipboard(ps);
		turnMultiSelectOff();
	}
	
	/**
	 * Encrypts at once when the admin certificate is registered. Otherwise checkAdminCert opens
	 * the key screen, and encryption continues from onActivityResult under REQUEST_ADD_CERT. The
	 * cast needs a cloud storage location, the only kind for which the encrypt items are shown.
	 */
	private void encryptSelectedCloudFolders(IFSBrowserRecord contextFile)
	{
		try
		{
			Collection<Path> selectedPaths = getSelectedPaths(contextFile);
			if(checkAdminCert(selectedPaths))
				encryptCloudFolders((CloudStorageLocationBase) getRealLocation(), selectedPaths);
		}
		catch (CertManager.MasterPasswordIsNotSetException ex)
		{
			Logger.showAndLog(ex);
		}
	}

	/**
	 * Returns true only if a configured admin certificate name is registered with CertManager.
	 * Otherwise it stores the location and paths in an intent, starts AdminKeyActivity and returns
	 * false so the caller stops.
	 */
	private boolean checkAdminCert(Collection<Path> selectedPaths) throws CertManager.MasterPasswordIsNotSetException
	{
		CertManager cm = CertManager.getCertManager();
		String adminCert = _settings.getAdminCertName();
		boolean hasCert;
		if(adminCert != null && cm.isCSIdRegistered(adminCert))
			hasCert = true;
		else
		{
			Intent i = new Intent(getActivity(), AdminKeyActivity.class);
			LocationsManagerSpec.storePathsInIntent(i, getRealLocation(), selectedPaths);
			startActivityForResult(i, REQUEST_ADD_CERT);
			hasCert = false;
		}
		return hasCert;
	}

	/**
	 * An empty path list encrypts the cloud location's current folder instead, e.g. nothing
	 * selected in /Docs encrypts /Docs.
	 */
	private void encryptCloudFolders(CloudStorageLocationBase cloudLocation, Collection<Path> paths)
	{
		try
		{
			FileOpsService.encryptCloudStorage(
					getActivity(),
					cloudLocation,
					paths.isEmpty() ? Collections.singletonList(cloudLocation.getCurrentPath()) : paths
			);
			Toast.makeText(getActivity(), R.string.folder_encryption_started, Toast.LENGTH_SHORT).show();
		}
		catch (IOException e)
		{
			Logger.showAndLog(e);
		}
	}

	/**
	 * Goes to the __shared__ path of the current file system; its menu item shows only for Drive
	 * locations.
	 */
	private void openSharedWithMeFiles() throws IOException
	{
		getHost().goTo(getRealLocation().getFS().getPath("__shared__"));
	}

	/**
	 * Points a copy of the current cloud location at the first selected folder, or leaves it at
	 * the current folder when nothing is selected, then lets the dialog pick the safe. The menu
	 * hides this item when more than one record is selected.
	 */
	private void encryptAndSyncSelectedCloudFolder(IFSBrowserRecord contextFile)
	{
		CloudStorageLocationBase targetLocation = (CloudStorageLocationBase) getRealLocation().copy();
		List<Path> selectedPaths = getSelectedPaths(contextFile);
		if(!selectedPaths.isEmpty())
			targetLocation.setCurrentPath(selectedPaths.get(0));
		SelectSafeForSyncDialog.showDialog(getFragmentManager(), targetLocation);
	}

	/**
	 * A non-negative position uses the record at that row as the context record; -1 means none.
	 * Inside a container the files are shared to that container directly; elsewhere a dialog asks
	 * which safe to share them into.
	 */
	private void cloudShareFiles(int contextItemPosition) throws UserException
    {
		IFSBrowserRecord rec;
		if(contextItemPosition>=0)
			rec = (IFSBrowserRecord) getListView().getItemAtPosition(contextItemPosition);
		else
			rec = null;

		if(getRealLocation() instanceof ContainerBasedLocationSpec)
			cloudShareFiles((ContainerBasedLocationSpec) getRealLocation(), rec);
		else
		{
			ArrayList<Path> paths = getSelectedPathsForCloudShare(getSelectedPaths(rec));
			SelectSafeForFileSharingDialog.showDialog(getFragmentManager(), getRealLocation(), paths);
		}
    }

	/**
	 * Handles a SHARE_FILES launch, where the current location must be an open container with sync
	 * enabled. The copy records in the launch intent give the destination paths to share, minus
	 * ignored ones. The copy notification is cleared or updated first.
	 */
	private void cloudShareFiles() throws UserException, IOException
	{
		ContainerBasedLocationSpec syncLoc = (ContainerBasedLocationSpec) getRealLocation();
		if(!syncLoc.isOpenOrMounted() || !syncLoc.isSyncEnabled())
			throw new UserException(getActivity(), R.string.err_enable_cloud_sync);
		Intent i = new Intent(getActivity(), UserManagerActivity.class);
		i.setAction("com.galronix.cybersafe.mobile.SELECT_USERS");
		ISrcDstCollection records = (ISrcDstCollection) getActivity().getIntent().getParcelableExtra("src_dst_records");
		updateCopyNotificationIfNeeded(records);
		ArrayList<Path> filtPaths = new ArrayList<>();
		for(ISrcDstCollection.ISrcDst sd: records)
		{
			Path dp = sd.getDstLocation().getCurrentPath();
			if(!SyncState.isIgnoredPath(dp))
				filtPaths.add(dp);
		}
		LocationsManagerSpec.storePathsInIntent(i, getRealLocation(), filtPaths);
		i.putExtra("container", syncLoc.getLocationUri());
		startActivityForResult(i, REQUEST_SELECT_USERS);
	}

	/**
	 * Drops paths that SyncState reports as ignored and keeps the others in their order.
	 */
	private ArrayList<Path> getSelectedPathsForCloudShare(Iterable<Path> paths)
	{
		ArrayList<Path> filtPaths = new ArrayList<>();
		for(Path p: paths)
		{
			if(!SyncState.isIgnoredPath(p))
				filtPaths.add(p);
		}
		return filtPaths;
	}

	/**
	 * Starts sharing through FileOpsService, then ends multi-select and shows a toast that sharing
	 * has started.
	 */
	private void startCloudShareTask(ContainerBasedLocationSpec syncLoc, Location srcLoc, Collection<Path> paths, ArrayList<String> users, String groupName)
	{
		FileOpsService.cloudShareFiles(getActivity(), srcLoc, paths, syncLoc, users, groupName);
		turnMultiSelectOff();
		Toast.makeText(getActivity(), R.string.file_sharing_started, Toast.LENGTH_SHORT).show();
	}

	private void openProperties(IFSBrowserRecord contextRecord)
	{
        getHost().showProperties(contextRecord, false);
	}
		
	/**
	 * Multi-select is turned off in finally, so it ends even when preparing the temp copy throws;
	 * an empty selection prepares nothing.
	 */
	private void copyFilesToTempLocation(IFSBrowserRecord contextRecord) throws IOException, ApplicationException
	{
		ArrayList<Path> filesToCopy = getSelectedPaths(contextRecord);		
        try
        {
    		if(filesToCopy.size()>0)        		
    			FileOpsService.prepareTempFile(getActivity(), getHost().getLocation(), filesToCopy);        		
        }
        finally
        {
        	turnMultiSelectOff();
        }
	}
	
	private void renameSelectedRecord(IFSBrowserRecord contextRecord)
	{		
		// Only the file name goes to the dialog, matching renameFile, which takes names relative
		// to the current folder.
		RenameFileDialog.showDialog(getFragmentManager(), contextRecord.getPath().getFileName());
	}
	
	/**
	 * Stores location, paths and the wipe flag in a bundle for the confirmation dialog;
	 * deleteFiles reads the same keys back.
	 */
	private void confirmDelete(IFSBrowserRecord contextRecord, boolean wipe)
	{		
		Bundle b = new Bundle();
		LocationsManagerSpec.storePathsInBundle(b, getRealLocation(), getSelectedPaths(contextRecord));
		b.putBoolean(ARG_WIPE_FILES, wipe);
		DeleteConfirmationDialog.showDialog(getFragmentManager(), b);
	}

	/**
	 * Folders among the records are skipped, so only files are sent. An unmounted Mountable
	 * location goes through FileOpsService.sendFile with a size check on every file, and any other
	 * location hands the file paths straight to the chooser.
	 */
	private void sendFiles(IFSBrowserRecord contextRecord) throws ApplicationException, UserException, IOException
	{
		ArrayList<IFSBrowserRecord> recordsToSend = getSelectedRecords(contextRecord);
		try
		{
			if(recordsToSend.size() > 0)
			{
				Location loc = getHost().getLocation();
				if(loc instanceof Mountable && !((Mountable)loc).isMounted())
				{
					// The limit setting is in megabytes, e.g. 5 gives 5 * 1024 * 1024 = 5242880
					// bytes. The product is computed in long, so limits from 2048 MB up don't overflow.
					long sizelimit = 1024L * 1024 * _settings.getMaxTempFileSize();
					ArrayList<Path> paths = new ArrayList<>();
					for(IFSBrowserRecord srcRecord: recordsToSend)
					{
						if(srcRecord.isFile())
						{
							// One oversized file stops the whole send before anything is handed
							// over.
							if(srcRecord.getSize() > sizelimit)
								throw new UserException(getActivity(), R.string.err_temp_file_is_too_big);
							paths.add(srcRecord.getPath());
						}
					}
					FileOpsService.sendFile(getActivity(), loc, paths);
				}
				else
				{
					ArrayList<Path> tmpPaths = new ArrayList<>();
					for(IFSBrowserRecord srcRecord: recordsToSend)
					{
						if(srcRecord.isFile())
							tmpPaths.add(srcRecord.getPath());
					}
					sendFiles(getActivity(), tmpPaths);		
				}
			}
		}
		finally
		{
			turnMultiSelectOff();
		}
	}
		
	/**
	 * Items chosen in the icon menu go through onContextItemSelected, the same route a system
	 * context menu would take.
	 */
	private IconContextMenu initContextMenu()
	{
		IconContextMenu cm = new IconContextMenu(getActivity(), R.menu.file_browser_context_menu);		
    	cm.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener()
		{
			@Override
			public void onIconContextItemSelected(MenuItem item)
	        {            	
				onContextItemSelected(item);            
	        }
	    });
		return cm;
	}
	
	/**
	 * Uses the same preparation as the options menu, with the long-pressed record as the fallback
	 * selection.
	 */
	private void onPrepareContextMenu(IconContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        IFSBrowserRecord fileRecord = (IFSBrowserRecord) _fileListView.getItemAtPosition(info.position);
        List<IFSBrowserRecord> selectedFiles = getSelectedRecords(fileRecord);

		MenuItemCollection items = new ContextMenuItemCollection(menu);
		prepareFileOpsMenu(items, selectedFiles);
		prepareEncryptAndSyncMenu(items, selectedFiles);
	}

	/**
	 * Lets the options Menu and the IconContextMenu share one preparation routine through
	 * findItem.
	 */
	private static interface MenuItemCollection
	{
		MenuItem findItem(int itemId);
	}

	private static class OptionsMenuItemCollection implements MenuItemCollection
	{
		public OptionsMenuItemCollection(Menu menu)
		{
			_menu = menu;
		}

		@Override
		public MenuItem findItem(int itemId)
		{
			return _menu.findItem(itemId);
		}

		private final Menu _menu;
	}

	private static class ContextMenuItemCollection implements MenuItemCollection
	{
		public ContextMenuItemCollection(IconContextMenu menu)
		{
			_menu = menu;
		}

		@Override
		public MenuItem findItem(int itemId)
		{
			return _menu.findItem(itemId);
		}

		private final IconContextMenu _menu;
	}

    /**
     * Most file operations need a location, a loaded adapter, at least one selected record and
     * neither pick nor send mode. Rename also needs exactly one record, wipe needs a device
     * location and copy-to-temp needs a container. Paste depends on the clipboard instead of the
     * selection. Items missing from the given menu are skipped.
     */
    private void prepareFileOpsMenu(MenuItemCollection menu, Collection<IFSBrowserRecord> selectedFiles)
	{
		Location loc = getRealLocation();
		boolean isSelectMode = isActionPick();
		boolean hasSelectedFiles = getHost().getAdapter()!=null && !selectedFiles.isEmpty();
		boolean fileOpsAvail = loc != null && !isSelectMode && !_isActionSend && hasSelectedFiles;
		boolean isInContainer = loc instanceof ContainerBasedLocation;

		MenuItem menuItem = menu.findItem(R.id.copy);
		if(menuItem!=null)
			menuItem.setVisible(fileOpsAvail);

		menuItem = menu.findItem(R.id.cut);
		if(menuItem!=null)
		{
			menuItem.setVisible(fileOpsAvail);
			menuItem.setEnabled(hasSelectedFiles);
		}

		menuItem = menu.findItem(R.id.delete);
		if(menuItem!=null)
		{
			menuItem.setVisible(fileOpsAvail);
			menuItem.setEnabled(hasSelectedFiles);
		}

		menuItem = menu.findItem(R.id.rename);
		if(menuItem!=null)
			menuItem.setVisible(fileOpsAvail && selectedFiles.size()==1);

		menuItem = menu.findItem(R.id.send_to);
		if(menuItem!=null)
			menuItem.setVisible(fileOpsAvail);

		menuItem = menu.findItem(R.id.wipe);
		if(menuItem!=null)
		{
			menuItem.setVisible((loc instanceof DeviceBasedLocation) && fileOpsAvail);
			menuItem.setEnabled(hasSelectedFiles);
		}

		menuItem = menu.findItem(R.id.paste);
		if(menuItem!=null)
			menuItem.setVisible(loc != null && !isSelectMode && !_isActionSend && _locationsManager.isPathStoreInClipboard());

		menuItem = menu.findItem(R.id.properties);
		if(menuItem!=null)
		{
			menuItem.setVisible(!isSelectMode && !_isActionSend && hasSelectedFiles);
			menuItem.setEnabled(hasSelectedFiles);
		}
		menuItem = menu.findItem(R.id.copy_to_temp);
		if(menuItem!=null)
		{
			menuItem.setVisible(fileOpsAvail && isInContainer);
			menuItem.setEnabled(hasSelectedFiles);
		}

		menuItem = menu.findItem(R.id.share);
		if(menuItem != null)
			menuItem.setVisible(canShareSelectedFiles(selectedFiles));
	}

	/**
	 * Encryption items show for cloud locations when nothing is selected, meaning the current
	 * folder, or when every selected record is a folder. Both items are looked up without a null
	 * check, so every menu passed here is expected to contain them.
	 */
	private void prepareEncryptAndSyncMenu(MenuItemCollection menu, Collection<IFSBrowserRecord> selectedFiles)
	{
		if(showEncryptMenu(getHost().getLocation()) &&
				(selectedFiles.isEmpty() || onlyFolders(selectedFiles)))
		{
			MenuItem menuItem = menu.findItem(R.id.encrypt);
			menuItem.setVisible(true);
			menuItem.setTitle(selectedFiles.isEmpty() ? R.string.encrypt_current_folder : R.string.encrypt_selected_folders);
			menuItem = menu.findItem(R.id.encrypt_and_sync);
			// e.g. two selected folders show "encrypt selected folders" but hide encrypt-and-sync,
			// which handles one folder at most.
			if(selectedFiles.size()> 1)
				menuItem.setVisible(false);
			else
			{
				menuItem.setVisible(true);
				menuItem.setTitle(selectedFiles.isEmpty() ? R.string.encrypt_current_folder_and_sync :
						R.string.encrypt_selected_folder_and_sync);
			}
		}
		else
		{
			MenuItem menuItem = menu.findItem(R.id.encrypt);
			menuItem.setVisible(false);
			menuItem = menu.findItem(R.id.encrypt_and_sync);
			menuItem.setVisible(false);
		}
	}

	/**
	 * A positive notification id in the launch intent identifies the copy notification. Without
	 * show_delete_action it is cancelled; with it, it is shown again through
	 * CopyFilesTask.showCopyCompletedNotification. The default id 0 leaves notifications alone.
	 */
	private void updateCopyNotificationIfNeeded(ISrcDstCollection srcFiles)
    {
        Intent i = getActivity().getIntent();
        int _copyNotificationId = i.getIntExtra("com.brinetro.eds.NOTIFICATION_ID", 0);
        if(_copyNotificationId>0)
        {
        	boolean showDeleteAction = i.getBooleanExtra("show_delete_action", false);
            if(!showDeleteAction)
            {
            	NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    			nm.cancel(_copyNotificationId);
            }
            else
            	CopyFilesTask.showCopyCompletedNotification(getActivity(), _copyNotificationId, srcFiles, false, true);
        }
    }

	/**
	 * Shows the completion dialog built from the launch extras, then sets the intent action to
	 * ACTION_MAIN and initialises the drawer again.
	 */
	private void showSharingCompletedDialog()
	{
		CloudShareCompletedDialog.newInstance(getActivity().getIntent().getExtras()).show(getFragmentManager(), "CloudShareCompletedDialog");
		Intent i = getActivity().getIntent();
		i.setAction(Intent.ACTION_MAIN);
		getActivity().setIntent(i);
		((FileManagerActivity)getActivity()).getDrawerController().init(null);
	}

	/**
	 * Returns true for an empty collection; prepareEncryptAndSyncMenu checks for emptiness
	 * separately.
	 */
	private boolean onlyFolders(Iterable<IFSBrowserRecord> files)
	{
		for(IFSBrowserRecord r: files)
		{
			if(!r.isDirectory())
				return false;
		}
		return true;
	}
}
