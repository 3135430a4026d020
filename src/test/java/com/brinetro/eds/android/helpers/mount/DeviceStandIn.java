package com.brinetro.eds.android.helpers.mount;

import com.brinetro.eds.ExecuteExternalProgramAsRoot;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.fuse.FuseMountIFS;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A temporary folder rule that points the app at the rooted-device stand-ins (stubs/device)
 * through links in its "device" folder, where the stand-ins record their calls; afterwards the
 * settings are as before.
 */
public class DeviceStandIn extends TemporaryFolder
{
	/**
	 * Call once per test, before anything runs a root command. When not rooted, the shell property
	 * names "no-su", for which no link is made.
	 */
	public void start(boolean rooted) throws IOException
	{
		_dir = newFolder("device");
		File stubs = new File("stubs/device").getAbsoluteFile();
		for(String n : new String[]{"su", "eds-setup"})
			Files.createSymbolicLink(new File(_dir, n).toPath(), new File(stubs, n).toPath());
		set(ExecuteExternalProgramAsRoot.ROOT_SHELL_PROPERTY, new File(_dir, rooted ? "su" : "no-su").getPath());
		set(EdsSetupFuncExec.EDS_SETUP_PATH_PROPERTY, new File(_dir, "eds-setup").getPath());
		set(Mounter.EDSMNTD_PATH_PROPERTY, new File(_dir, "system/edsmntd").getPath());
		// Reset again in after(), so each test starts and ends with the same value however the
		// previous one left it.
		Mounter._sepolicyInstalled = -1;
	}

	/**
	 * The user's settings with mount points under this folder's "mnt" and the given mount
	 * namespace workaround.
	 */
	public Settings settings(int workaroundMode)
	{
		UserSettings s = new UserSettings(RuntimeEnvironment.getApplication());
		s.getSharedPreferences().edit().putString(Preferences.MOUNT_PATH, new File(getRoot(), "mnt").getPath())
				.putInt(Preferences.MOUNT_NS_WORKAROUND, workaroundMode).commit();
		return s;
	}

	/**
	 * The calls recorded so far, one per line, e.g. "eds-setup unmount_path /mnt/x false true".
	 */
	public List<String> calls() throws IOException
	{
		File log = new File(_dir, "calls.log");
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}

	/**
	 * Calls a FUSE callback of a mounted file system the way the native side does: the instance
	 * registered under the mount's file system id, then its upcall. Failures are thrown as they are.
	 */
	public static Object upcall(FuseMountIFS mount, String name, Object... args) throws Exception
	{
		// The id is a private field, so it is read by reflection.
		Field id = FuseMountIFS.class.getDeclaredField("_fileSystemId");
		id.setAccessible(true);
		return invoke(invoke(null, "getCurrentThreadFuse", id.getInt(mount)), name, args);
	}

	@Override
	protected void after()
	{
		// Puts every property back to its value before the first set(). A null value means it was
		// unset, so it is cleared, because System.setProperty rejects a null value.
		for(Map.Entry<String, String> e : _previous.entrySet())
			if(e.getValue() == null)
				System.clearProperty(e.getKey());
			else
				System.setProperty(e.getKey(), e.getValue());
		Mounter._sepolicyInstalled = -1;
		super.after();
	}

	private void set(String name, String value)
	{
		// A second set of the same name would save the first override as the "previous" value. So
		// start() must run only once per rule.
		_previous.put(name, System.getProperty(name));
		System.setProperty(name, value);
	}

	/**
	 * Uses the first declared method with that name, so overloads are not told apart. A null
	 * target is for static methods. The callback's own exception is rethrown in place of the
	 * reflection wrapper.
	 */
	private static Object invoke(Object fuse, String name, Object... args) throws Exception
	{
		for(Method m : FuseMountIFS.class.getDeclaredMethods())
			if(m.getName().equals(name))
			{
				m.setAccessible(true);
				try
				{
					return m.invoke(fuse, args);
				}
				catch(InvocationTargetException e)
				{
					throw (Exception) e.getCause();
				}
			}
		throw new NoSuchMethodException(name);
	}

	private final Map<String, String> _previous = new HashMap<String, String>();
	private File _dir;
}
