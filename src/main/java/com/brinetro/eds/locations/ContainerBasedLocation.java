package com.brinetro.eds.locations;

import android.net.Uri;
import android.os.SystemClock;

import com.brinetro.eds.Settings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.crypto.KeyfilePool;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * An encrypted container kept in a file of another location. Its URI is
 * eds-container://&lt;id&gt;/&lt;current path&gt;?location=&lt;container file location URI&gt;&amp;format=&lt;name&gt;.
 */
public class ContainerBasedLocation extends OMLocationBase
{
	public static final String URI_SCHEME = "eds-container";

	public static class ExternalSettings extends OMLocationBase.ExternalSettings
	{
		public String getContainerFormatName()
		{
			return _formatName;
		}

		public void setContainerFormatName(String formatName)
		{
			_formatName = formatName;
		}

		/**
		 * Location URIs of the stored keyfiles.
		 */
		public Collection<String> getKeyfiles()
		{
			return _keyfiles;
		}

		public void setKeyfiles(Collection<String> keyfiles)
		{
			_keyfiles = keyfiles == null ? null : new ArrayList<String>(keyfiles);
		}

		/**
		 * The password encrypted with the pattern, or null.
		 */
		public String getPatternPassword()
		{
			return _patternPassword;
		}

		public void setPatternPassword(String patternPassword)
		{
			_patternPassword = patternPassword;
		}

		public String getMountPath()
		{
			return _mountPath;
		}

		public void setMountPath(String mountPath)
		{
			_mountPath = mountPath;
		}

		public boolean getMountOnBoot()
		{
			return _mountOnBoot;
		}

		public void setMountOnBoot(boolean val)
		{
			_mountOnBoot = val;
		}

		public boolean getMountOnStart()
		{
			return _mountOnStart;
		}

		public void setMountOnStartup(boolean val)
		{
			_mountOnStart = val;
		}

		public boolean shouldOpenReadOnly()
		{
			return _openReadOnly;
		}

		public void setOpenReadOnly(boolean val)
		{
			_openReadOnly = val;
		}

		@Override
		protected void saveToJSON(JSONObject o) throws JSONException
		{
			super.saveToJSON(o);
			o.put("format", _formatName);
			// A null value leaves the key out of the JSON.
			o.put("keyfiles", _keyfiles == null ? null : new JSONArray(_keyfiles));
			o.put("pattern_password", _patternPassword);
			o.put("mount_path", _mountPath);
			o.put("mount_on_boot", _mountOnBoot);
			o.put("mount_on_start", _mountOnStart);
			o.put("open_read_only", _openReadOnly);
		}

		@Override
		protected void loadFromJSON(JSONObject o) throws JSONException
		{
			super.loadFromJSON(o);
			_formatName = o.optString("format", null);
			JSONArray kf = o.optJSONArray("keyfiles");
			// A missing array stays null, kept apart from an empty keyfile list.
			_keyfiles = kf == null ? null : new ArrayList<String>();
			for(int i = 0; kf != null && i < kf.length(); i++)
				_keyfiles.add(kf.getString(i));
			_patternPassword = o.optString("pattern_password", null);
			_mountPath = o.optString("mount_path", null);
			_mountOnBoot = o.optBoolean("mount_on_boot");
			_mountOnStart = o.optBoolean("mount_on_start");
			_openReadOnly = o.optBoolean("open_read_only");
		}

		private String _formatName, _patternPassword, _mountPath;
		private ArrayList<String> _keyfiles;
		private boolean _mountOnBoot, _mountOnStart, _openReadOnly;
	}

	/**
	 * The URI of the container file's location inside a container location URI.
	 */
	public static Uri getContainerLocationUri(Uri locationUri)
	{
		// getQueryParameter decodes the value, so the nested URI comes back as it was appended.
		return Uri.parse(locationUri.getQueryParameter("location"));
	}

	/**
	 * A container in the given file. Its id is derived from the file's location URI, so the same
	 * file always gets the same id (and stored settings).
	 */
	public ContainerBasedLocation(Location containerFile, Settings settings)
	{
		super(settings);
		_containerLocation = containerFile;
		_locationId = makeLocationId(containerFile.getLocationUri());
		// Creating the shared data here means later copy() clones share this one object instead of
		// each making their own.
		getSharedData();
	}

	/**
	 * The container named by a container location URI; containerFile is the location its
	 * "location" parameter names.
	 */
	public ContainerBasedLocation(Uri locationUri, Location containerFile, Settings settings)
	{
		super(settings);
		_containerLocation = containerFile;
		_locationId = locationUri.getHost();
		String path = locationUri.getPath();
		// An empty path or "/" is kept as null, which getCurrentPath turns into the file system
		// root.
		_currentPathString = path == null || new PathUtil(path).isEmpty() ? null : path;
		getSharedData();
		String format = locationUri.getQueryParameter("format");
		// The URI's format only fills a gap; a stored format name wins.
		if(format != null && getExternalSettings().getContainerFormatName() == null)
			getExternalSettings().setContainerFormatName(format);
	}

	public Location getContainerLocation()
	{
		return _containerLocation;
	}

	/**
	 * The open container, null while closed.
	 */
	public EdsContainer getEdsContainer()
	{
		return getContainerData().container;
	}

	@Override
	public ExternalSettings getExternalSettings()
	{
		return (ExternalSettings) super.getExternalSettings();
	}

	/**
	 * Opens the container with the password and keyfiles set (or the stored ones), read-only when
	 * the settings say so. A wrong password throws WrongPasswordException and leaves it closed.
	 */
	@Override
	public void open() throws Exception
	{
		// Locked on the shared data, so copies of one container cannot open it twice at once.
		synchronized(getSharedData())
		{
			if(isOpen())
				return;
			byte[] pass = getSelectedPassword();
			Iterable<Path> keyfiles = getSelectedKeyfiles();
			// Stored keyfiles are used only when none were set. A set but empty keyfile list still
			// replaces them.
			if(keyfiles == null)
				keyfiles = getStoredKeyfiles();
			// A missing password becomes an empty array, so keyfiles alone can open the container.
			byte[] finalPass = KeyfilePool.applyKeyfiles(pass == null ? new byte[0] : pass, keyfiles);
			try
			{
				getContainerData().container = EdsContainer.open(_containerLocation.getCurrentPath(), finalPass,
						getExternalSettings().getContainerFormatName(), getExternalSettings().shouldOpenReadOnly());
				// Activity time is stamped on open and on every getFS.
				getContainerData().lastActivityTicks = SystemClock.elapsedRealtime();
			}
			finally
			{
				// The combined key is zeroed whether the open succeeds or throws.
				Arrays.fill(finalPass, (byte) 0);
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		return getEdsContainer() != null;
	}

	public boolean isOpenOrMounted()
	{
		return isOpen() || isMounted();
	}

	@Override
	public FileSystem getFS() throws IOException
	{
		EdsContainer c = getEdsContainer();
		if(c == null)
			throw new IOException("The container is closed");
		getContainerData().lastActivityTicks = SystemClock.elapsedRealtime();
		return c.getFileSystem();
	}

	/**
	 * Closes the FAT file system only; it opens again on the next getFS.
	 */
	@Override
	public void closeFileSystem(boolean removeFromCache) throws IOException
	{
		EdsContainer c = getEdsContainer();
		if(c != null)
			c.closeFileSystem(false);
	}

	/**
	 * Closes the file system and the container file and overwrites the keys.
	 */
	@Override
	public void close(boolean force) throws IOException
	{
		synchronized(getSharedData())
		{
			EdsContainer c = getEdsContainer();
			if(c != null)
			{
				c.close(force);
				// Cleared only after close returns; if close throws, the container stays set and
				// isOpen stays true.
				getContainerData().container = null;
			}
		}
	}

	public void flush() throws IOException
	{
		EdsContainer c = getEdsContainer();
		if(c != null)
			c.flush();
	}

	@Override
	public Uri getLocationUri()
	{
		Uri.Builder b = new Uri.Builder().scheme(URI_SCHEME).authority(getId())
				.path(_currentPathString == null ? "/" : _currentPathString)
				.appendQueryParameter("location", _containerLocation.getLocationUri().toString());
		String format = getExternalSettings().getContainerFormatName();
		if(format != null)
			b.appendQueryParameter("format", format);
		return b.build();
	}

	/**
	 * The stored title, else the container file's name.
	 */
	@Override
	public String getTitle()
	{
		String title = getExternalSettings().getTitle();
		if(title != null)
			return title;
		try
		{
			return _containerLocation.getCurrentPath().getFileName();
		}
		catch(IOException e)
		{
			// Falls back to the id when the container file's path cannot be read.
			return getId();
		}
	}

	@Override
	public boolean isReadOnly()
	{
		EdsContainer c = getEdsContainer();
		// While closed, reports the mode the next open will use.
		return c != null ? c.isReadOnly() : getExternalSettings().shouldOpenReadOnly();
	}

	@Override
	public boolean isEncrypted()
	{
		return true;
	}

	@Override
	public boolean hasKeyfiles()
	{
		return true;
	}

	@Override
	public String getPatternPassword()
	{
		return getExternalSettings().getPatternPassword();
	}

	@Override
	public String getCustomMountPath()
	{
		String mp = getExternalSettings().getMountPath();
		// An empty mount path counts as none.
		return mp == null || mp.isEmpty() ? null : mp;
	}

	@Override
	public String toString()
	{
		return getTitle();
	}

	protected static class ContainerSharedData extends MountableLocationBase.SharedData
	{
		public EdsContainer container;
		public long lastActivityTicks;
	}

	/**
	 * When the container's files were last reached (SystemClock.elapsedRealtime).
	 */
	public long getLastActivityTicks()
	{
		return getContainerData().lastActivityTicks;
	}

	@Override
	protected ExternalSettings createExternalSettings()
	{
		return new ExternalSettings();
	}

	@Override
	protected MountableLocationBase.SharedData initSharedData()
	{
		return new ContainerSharedData();
	}

	protected ContainerSharedData getContainerData()
	{
		return (ContainerSharedData) getSharedData();
	}

	/**
	 * The stored keyfiles, used when none were set for opening. Their location URIs need the
	 * locations manager to resolve, so the Android subclass does it; here there are none.
	 */
	protected Iterable<Path> getStoredKeyfiles() throws Exception
	{
		return null;
	}

	private static String makeLocationId(Uri containerFileUri)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("SHA-256").digest(containerFileUri.toString().getBytes(StandardCharsets.UTF_8));
			// Takes the first 8 bytes of the SHA-256 of the URI as a big-endian long. The sign bit
			// is cleared, so the id is a non-negative decimal string. The same URI always gives
			// the same id.
			return Long.toString(ByteBuffer.wrap(d).getLong() & Long.MAX_VALUE);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}

	private final Location _containerLocation;
}
