/*
 * Connects a location to Google Drive through the Drive API and reports remote changes for
 * syncing. open() builds an OAuth2 Drive client for the selected account, wraps it in a GDriveFS,
 * probes the root folder and stores the file system in shared data. getLastChangeId and
 * listChanges throw IOException until that has happened. Change polling goes through the nested
 * ChangesListRequest, which pages through the change feed after a given change id and collects
 * ModInfo entries until the feed ends or cancel() is called. sharePath grants the writer role to
 * each listed user who has no permission yet.
 */
package com.brinetro.eds.locations;

import android.content.Context;
import android.net.Uri;

import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionId;
import com.brinetro.eds.DefaultSettings;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.gdrive.GDriveFS;
import com.brinetro.eds.fs.gdrive.GDrivePath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class GDriveLocation extends CloudStorageLocationBase implements Cloneable
{
	/**
	 * Scheme of the URIs built by getLocationUri, where the authority carries the location id and
	 * the path carries the current path, as read back by the Uri constructor.
	 */
	public static final String URI_SCHEME = "gdrive";
	
	public GDriveLocation(String locationId)
	{
		this(locationId, null);
	}
	
	public GDriveLocation(String locationId, Context context)
	{
		this(locationId, context, null);		
	}
	
	public GDriveLocation(String locationId, Context context, String currentPath)
	{
		// Without a context, DefaultSettings replaces UserSettings, and the null context is still
		// passed on.
		this(locationId, context == null ? new DefaultSettings() : new UserSettings(context), context, currentPath);		
	}
	
	public GDriveLocation(String locationId, Settings settings, Context context, String currentPath)
	{
		super(settings, context);
		_currentPathString = currentPath;
		_locationId = locationId;
	}
	
	public GDriveLocation(Uri uri, Settings settings, Context context)
	{
		super(settings, context);
		_currentPathString = uri.getPath();
		_locationId = uri.getAuthority();	
	}
	
	public GDriveLocation(Uri uri, Context context)
	{
		// Unlike the string-id constructor, a null context here yields null settings rather than
		// DefaultSettings.
		this(uri, context == null ? null : new UserSettings(context), context);
	}
	
	public GDriveLocation(Uri uri, Settings settings)
	{
		this(uri, settings, null);
	}
	
	@Override
	public synchronized void open() throws Exception
	{
		// open is synchronized and returns early when already open, so concurrent or repeated
		// calls build only one client.
		if (this.isOpen())
			return;
		String accountName = this.getSelectedUsername();
		if(accountName == null)
			throw new IllegalStateException("Google drive account is not selected");
				
		GoogleAccountCredential credential = 
	        GoogleAccountCredential.usingOAuth2(_context, Collections.singleton("https://www.googleapis.com/auth/drive"));
	    credential.setSelectedAccountName(accountName);
	    // The system property eds.gdrive.root_url, when set, replaces the default Drive endpoint.
	    Drive api = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(System.getProperty("eds.gdrive.root_url", Drive.DEFAULT_ROOT_URL)).build();
	    
        GDriveFS fs = new GDriveFS(api);
        // Query the root folder so that connection problems surface here
        fs.getRootPath().isDirectory();
        // The file system is stored only after the root probe returns, so a failing probe throws
        // before shared data is touched.
        this.getSharedData().rawFS = fs;
	}
	
	
	@Override
	public GDriveFS getRawFS() throws IOException
	{
		return (GDriveFS) super.getRawFS();
	}
	
	/**
	 * True where the current folder, or the folder of the current file, has a cloud config, so
	 * that files written there are encrypted.
	 */
	@Override
	public boolean isEncrypted()
	{
		try
		{
			Path p = getCurrentPath();
			// For a file, the cloud config of its parent folder decides, and any IOException
			// counts as not encrypted.
			return getFS().getCloudConf(p.isDirectory() ? p : p.getBasePath()) != null;
		}
		catch(IOException e)
		{
			return false;
		}
	}
	

	@Override
	public Uri getLocationUri()
	{
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(URI_SCHEME);
		ub.authority(getId());
		if(_currentPathString != null)
			ub.path(_currentPathString);
		
		return ub.build();
	}
	
	@Override
	public String getLastChangeId() throws IOException
	{
		if(!isOpen())
			throw new IOException("File system is closed");
		GDriveFS fs = (GDriveFS) getSharedData().rawFS;
		Drive.Changes.List request = fs.getAPI().changes().list();
		request.setIncludeSubscribed(false);
	    // One item and only the largestChangeId field are requested, since only that number is
	    // needed; listChanges later parses it back as the starting point.
	    request.setMaxResults(1);
	    request.setFields("largestChangeId");
	    ChangeList changes = request.execute();
	    return String.valueOf(changes.getLargestChangeId());
	    
	}
	
	@Override
	public CloudStorageLocationBase.ChangesListRequest listChanges(String lastChangeId) throws IOException
	{
		if(!isOpen())
			throw new IOException("File system is closed");
		return new ChangesListRequest(getRawFS(), lastChangeId);
	}

	@Override
	public String getFileHashString(Path path) throws IOException
	{
		File meta = getRawFS().getPath(path.getPathString()).getMeta();
		// Null when the path has no metadata; otherwise the MD5 checksum that Drive reports for
		// the file.
		return meta == null ? null : meta.getMd5Checksum();
	}

	@Override
	public void sharePath(Path path, Collection<String> users)
			throws IOException
	{
		GDrivePath gp = getRawFS().getPath(path.getPathString());
		Drive api = gp.getAPI();
		for(String user: users)
		{
			// Users who already hold a permission are skipped; each other user costs one insert
			// call, and a failed insert throws and leaves the remaining users unshared.
			if(!isFileShared(gp, user))
			{				
		        
		        Permission newPermission = new Permission();
		        newPermission.setValue(user);
		        newPermission.setType("user");
		        newPermission.setRole("writer");
		        api.permissions().insert(gp.getDriveId(), newPermission).execute();
			}
		}
	}
	
	/**
	 * True only when the email resolves to a permission id and that permission on this file has a
	 * role; any IOException yields false, so sharePath then inserts a permission.
	 */
	private boolean isFileShared(GDrivePath path, String email)
	{
		boolean res = false;
		try
		{
			PermissionId permId = path.getAPI().permissions().getIdForEmail(email).execute();
		    if(permId != null)
		    {
			    Permission perm = path.getAPI().permissions().get(path.getDriveId(), permId.getId()).execute();
			    if(perm != null && perm.getRole() != null)
			    	res = true;
		    }
		}
		catch (IOException e)
		{
			;
		}
	    
		return res;
	}
	
	/**
	 * waitResult runs on the caller's thread while cancel may arrive from another; cancel and
	 * requestResponse share the object lock, so a request is either cancelled in flight or never
	 * sent.
	 */
	private static class ChangesListRequest implements CloudStorageLocationBase.ChangesListRequest
	{
		public ChangesListRequest(GDriveFS fs, String lastChangeId)
		{
			_fs = fs;
			_prevLastChangeId = lastChangeId;		
		}
		
		@Override
		public boolean waitResult()
		{

			try
			{
				Drive.Changes.List request = initRequest();
				// readResult copies each page's next token onto the same request, so the loop
				// repeats until the token is null or empty, or cancel is set.
				do
				{					
					Future<HttpResponse> futureResponse = requestResponse(request);
					// Null means cancel came before sending, and the loop condition then exits
					// because _cancel is set.
					if(futureResponse != null)
					{
					    HttpResponse response = futureResponse.get();
					    // A future cancelled by cancel() throws CancellationException from get(), which
					    // ends the wait with false.
					    if(!futureResponse.isCancelled())
					    {
						    ChangeList changeListResponse = response.parseAs(ChangeList.class);
						    readResult(request, changeListResponse);					    
					    }
					}
				}
				while(!_cancel && request.getPageToken() != null && request.getPageToken().length() > 0);
			}
			catch(InterruptedException | CancellationException e)
			{
				return false;
			}
			catch (ExecutionException | IOException e)
			{
				Logger.log(e);
				return false;
			}
			// A cancelled run returns false even if some changes were already collected.
			return !_cancel;
		}
		
		@Override
		public ArrayList<CloudStorageLocationBase.ModInfo> getChangesList()
		{
			// A copy, so callers cannot alter the list that later pages append to.
			return new ArrayList<>(_resultsList);
		}
		
		@Override
		public String getLastChangeId()
		{
			// Null until at least one page has been parsed.
			return _newLastChangeId;
		}
		
		@Override
		public synchronized void cancel()
		{
			_cancel = true;
			if(_futureResponse != null)
			{
				// Interrupts the in-flight HTTP call, so get() in waitResult throws
				// CancellationException and the wait returns false.
				_futureResponse.cancel(true);
				_futureResponse = null;
			}
		}

	    private final LinkedList<CloudStorageLocationBase.ModInfo> _resultsList = new LinkedList<>();
	    private Future<HttpResponse> _futureResponse;
	    private String _newLastChangeId;
	    private final String _prevLastChangeId;
	    private boolean _cancel;
	    private final GDriveFS _fs;
	    
	    private synchronized Future<HttpResponse> requestResponse(Drive.Changes.List request) throws IOException
	    {
	    	// Checked under the same lock as cancel, so no request starts after cancellation.
	    	if(_cancel)
	    		return null;
	    	else
	    	{		    	
		    	_futureResponse = request.buildHttpRequest().executeAsync();
		    	return _futureResponse;
	    	}
	    }
	    
	    private Drive.Changes.List initRequest() throws IOException
	    {
		    Drive.Changes.List request = _fs.getAPI().changes().list();
	    	request.setIncludeSubscribed(false);
	    	if(_prevLastChangeId != null)
	    		request.setStartChangeId(Long.valueOf(_prevLastChangeId) + 1);
	    	return request;
	    }
	    
	    private void readResult(Drive.Changes.List request, ChangeList changeListResponse) throws IOException
	    {
	    	request.setPageToken(changeListResponse.getNextPageToken());
	    	_newLastChangeId = String.valueOf(changeListResponse.getLargestChangeId());
	    	// An unchanged largest id means nothing new, so the page's items are skipped while its
	    	// page token is still taken.
	    	if(!_newLastChangeId.equals(_prevLastChangeId))
	    		readNextPage(changeListResponse);
    	}
	    
	    private void readNextPage(ChangeList changeListResponse) throws IOException
	    {
	    	readChangesList(changeListResponse, _fs, _resultsList);
	    }
	    
	    private void readChangesList(ChangeList changeListResponse, GDriveFS fs, LinkedList<CloudStorageLocationBase.ModInfo> resultList) throws IOException
	    {
	    	// Trashed and deleted entries go to the front and other modifications to the back, so
	    	// removals come before updates in the result.
	    	for(Change c: changeListResponse.getItems())
			{   
	    		if(_cancel)
	    			break;
	    		
				if(!c.getDeleted())
				{
					File f = c.getFile();
					// Changes whose metadata cannot be mapped to a path are dropped.
					GDrivePath p = fs.getPathFromMeta(f);
					if(p != null)
					{
						CloudStorageLocationBase.ModInfo mi = new CloudStorageLocationBase.ModInfo(p, new Date(c.getModificationDate().getValue()));
						if(GDriveFS.isMetaTrashed(f))
							resultList.addFirst(mi);						
						else
							resultList.addLast(mi);
					}
				}
				else
				{
					// A deleted file is reported only if its path is still cached by id; its
					// metadata is cleared to mark it as gone.
					GDrivePath p = fs.getCachedPathFromId(c.getFileId());
					if(p != null)
					{
						p.setMeta(null);
						resultList.addFirst(new CloudStorageLocationBase.ModInfo(p, new Date(c.getModificationDate().getValue())));
					}
				}
			}
	    }
	}

}
