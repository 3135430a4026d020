package com.brinetro.eds.locations;

import android.content.Context;
import android.net.Uri;

import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.smb.SmbFS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

/**
 * A folder of an SMB network share, opened with jcifs-ng. Its settings (title, share URL,
 * credentials, domain, the Wi-Fi network to auto-mount on) are stored under its id.
 * Its URI is the share URL with the id and the current path in the query:
 * smb://host[:port]/share/folder/?location_id=ID&path=/current/path.
 */
public class SmbLocation extends OMLocationBase
{
	public static final String URI_SCHEME = "smb";
	public static final String PARAM_LOCATION_ID = "location_id";
	public static final String PARAM_PATH = "path";

	public static class ExternalSettings extends OMLocationBase.ExternalSettings
	{
		public String getDomain()
		{
			return _domain;
		}

		public void setDomain(String domain)
		{
			_domain = domain;
		}

		/**
		 * BSSID of the Wi-Fi network on which the share is mounted automatically, or null.
		 */
		public String getAutoMountMac()
		{
			return _autoMountMac;
		}

		public void setAutoMountMac(String mac)
		{
			_autoMountMac = mac;
		}

		public String getRootUri()
		{
			return _rootUri;
		}

		public void setRootUri(String rootUri)
		{
			_rootUri = rootUri;
		}

		@Override
		protected void saveToJSON(JSONObject o) throws JSONException
		{
			super.saveToJSON(o);
			o.put("domain", _domain);
			o.put("auto_mount_mac", _autoMountMac);
			o.put("root_uri", _rootUri);
		}

		@Override
		protected void loadFromJSON(JSONObject o) throws JSONException
		{
			super.loadFromJSON(o);
			// JSONObject.put with a null value stores no key, so an unset field comes back as null
			// here.
			_domain = o.optString("domain", null);
			_autoMountMac = o.optString("auto_mount_mac", null);
			_rootUri = o.optString("root_uri", null);
		}

		private String _domain, _autoMountMac, _rootUri;
	}

	public SmbLocation(String locationId, Context context)
	{
		super(UserSettings.getSettings(context));
		_locationId = locationId;
	}

	/**
	 * The location that getLocationUri() named.
	 */
	public SmbLocation(Uri locationUri, Context context)
	{
		this(locationUri.getQueryParameter(PARAM_LOCATION_ID), context);
		// this(...) has to run first, so the missing-id check can only follow it; a URI without
		// location_id is rejected.
		if(_locationId == null)
			throw new IllegalArgumentException("Not a network share location: " + locationUri);
		_currentPathString = locationUri.getQueryParameter(PARAM_PATH);
	}

	/**
	 * Stores the share URL without the user info: the credentials are kept in their own settings.
	 */
	public void setRootUri(String rootUri)
	{
		Uri u = Uri.parse(rootUri);
		String auth = u.getEncodedAuthority();
		if(auth != null && auth.contains("@"))
			u = u.buildUpon().encodedAuthority(auth.substring(auth.lastIndexOf('@') + 1)).build();
		getExternalSettings().setRootUri(u.toString());
	}

	@Override
	public Uri getLocationUri()
	{
		String root = getExternalSettings().getRootUri();
		// With no share URL stored, the URI holds only the scheme and the query.
		Uri.Builder ub = root == null ? new Uri.Builder() : Uri.parse(root).buildUpon();
		// The scheme is always forced to smb, whatever the stored URL says.
		ub.scheme(URI_SCHEME).appendQueryParameter(PARAM_LOCATION_ID, getId());
		if(_currentPathString != null)
			ub.appendQueryParameter(PARAM_PATH, _currentPathString);
		return ub.build();
	}

	/**
	 * Connects with the selected (or stored) user name, password and domain, anonymously when
	 * there is no user name. A refused logon or a missing share folder fails here.
	 */
	@Override
	public synchronized void open() throws Exception
	{
		// Opening an open location keeps its current file system.
		if(isOpen())
			return;
		String root = getExternalSettings().getRootUri();
		if(root == null)
			throw new IllegalStateException("The share URL is not set");
		Properties props = new Properties();
		// SMB 2 and 3 dialects up to 3.1.1; SMB1 stays allowed for old servers.
		props.setProperty("jcifs.smb.client.maxVersion", "SMB311");
		CIFSContext ctx = new BaseContext(new PropertyConfiguration(props));
		String user = getSelectedUsername();
		if(user != null)
		{
			byte[] pass = getSelectedPassword();
			// A null password is sent as an empty string. The domain may be null.
			ctx = ctx.withCredentials(new NtlmPasswordAuthenticator(getExternalSettings().getDomain(), user, pass == null ? "" : new String(pass)));
		}
		// jcifs takes a URL as a folder only when it ends with "/".
		SmbFile rootFile = new SmbFile(root.endsWith("/") ? root : root + "/", ctx);
		try
		{
			// exists() logs on; isDirectory() alone answers true for a share without asking
			if(!rootFile.exists() || !rootFile.isDirectory())
				throw new FileNotFoundException("No shared folder at " + root);
		}
		catch(IOException e)
		{
			// The context is closed only on failure; on success it stays in use through rootFile.
			ctx.close();
			throw e;
		}
		getSharedData().fs = new SmbFS(rootFile);
	}

	@Override
	public boolean hasUsername()
	{
		// Every share can take a user name; open() logs on anonymously when none is selected.
		return true;
	}

	@Override
	public ExternalSettings getExternalSettings()
	{
		return (ExternalSettings) super.getExternalSettings();
	}

	@Override
	protected ExternalSettings createExternalSettings()
	{
		return new ExternalSettings();
	}
}
