package com.brinetro.eds.locations;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.settings.UserSettings;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Debian's smbd for tests, on a free port of 127.0.0.1, with everything under a temporary folder:
 * its config, passdb, lock/state/pid folders, log and the share {@link #SHARE} (see getShareDir()).
 * The user is the current Unix user (root here, so smbd can act as it) with {@link #PASSWORD}.
 * Usage: {@code SambaServer s = SambaServer.start(); ... s.getShareUrl() ... s.stop();}, with the
 * rule masterPassword() for storing a share's password.
 */
public class SambaServer
{
	public static final String SHARE = "share", PASSWORD = "smb-test-pw";
	/**
	 * smbpasswd registers this name, the client logs in as it, and smbd must be able to act as
	 * this Unix user.
	 */
	public static final String USER = System.getProperty("user.name");

	public static SambaServer start() throws Exception
	{
		SambaServer s = new SambaServer();
		// A backstop for a run that ends without calling stop().
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		// If startup fails, smbd is still stopped if it was launched, and the temporary folder is
		// removed.
		try
		{
			s.run();
		}
		catch(Exception e)
		{
			s.stop();
			throw e;
		}
		return s;
	}

	/**
	 * A rule for each test of a share: the master password set with its protection key saved,
	 * so a share's password can be stored; forgotten afterwards.
	 */
	public static TestRule masterPassword()
	{
		return new ExternalResource()
		{
			@Override
			protected void before() throws Exception
			{
				EdsApplication.setMasterPassword("master");
				UserSettings.getSettings(RuntimeEnvironment.getApplication()).saveSettingsProtectionKey();
			}

			@Override
			protected void after()
			{
				// Clears the static state so the next test starts with no master password and no
				// open settings.
				EdsApplication.setMasterPassword(null);
				UserSettings.closeSettings();
			}
		};
	}

	/**
	 * smb://127.0.0.1:PORT/share/
	 */
	public String getShareUrl()
	{
		return "smb://127.0.0.1:" + _port + "/" + SHARE + "/";
	}

	public File getShareDir()
	{
		return new File(_dir, SHARE);
	}

	/**
	 * This may run twice, once from the test and once from the shutdown hook. The second call
	 * finds _smbd null, and walking the deleted folder throws an IOException, which is ignored.
	 */
	public synchronized void stop()
	{
		if(_smbd != null)
		{
			// smbd forks a process per connection: end those first, then the daemon.
			_smbd.descendants().forEach(ProcessHandle::destroyForcibly);
			_smbd.destroy();
			try
			{
				// Allows 10 s after destroy() before the daemon is killed.
				_smbd.onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
			}
			catch(Exception e)
			{
				_smbd.destroyForcibly();
			}
			_smbd = null;
		}
		// Reverse order puts every entry before its parent, so each folder is empty when it is
		// deleted.
		try(Stream<java.nio.file.Path> files = Files.walk(_dir.toPath()))
		{
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		catch(IOException ignored)
		{
		}
	}

	private SambaServer() throws IOException
	{
		_dir = Files.createTempDirectory("samba").toFile();
	}

	private void run() throws Exception
	{
		// Port 0 asks the system for a free loopback port. The socket is closed so smbd can bind
		// that port.
		try(ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			_port = ss.getLocalPort();
		}
		// smbd listens only on loopback, with no netbios or printing, and its passdb and log go
		// under _dir, so no system Samba state is used.
		StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\n"
				+ "smb ports = " + _port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
				+ "disable netbios = yes\nmap to guest = never\nload printers = no\nprinting = bsd\n"
				+ "printcap name = /dev/null\ndisable spoolss = yes\nlog level = 1\n"
				+ "passdb backend = tdbsam:" + new File(_dir, "passdb.tdb") + "\n"
				+ "log file = " + new File(_dir, "smbd.log") + "\n");
		for(String d : new String[]{"private", "lock", "state", "cache", "pid", "ncalrpc"})
		{
			File f = new File(_dir, d);
			f.mkdir();
			// Samba names these two options "private dir" and "ncalrpc dir"; the others end in
			// "directory".
			conf.append(d.equals("private") || d.equals("ncalrpc") ? d + " dir" : d + " directory").append(" = ").append(f).append('\n');
		}
		getShareDir().mkdir();
		conf.append("[" + SHARE + "]\npath = " + getShareDir() + "\nread only = no\n");
		File confFile = new File(_dir, "smb.conf");
		Files.write(confFile.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));

		Process p = new ProcessBuilder(tool("smbpasswd"), "-c", confFile.toString(), "-a", "-s", USER)
				.redirectErrorStream(true).redirectOutput(new File(_dir, "smbpasswd.out")).start();
		// With -s, smbpasswd reads the new password from stdin, given twice as entry and
		// confirmation.
		p.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		if(p.waitFor() != 0)
			throw new IOException("smbpasswd failed: " + read("smbpasswd.out"));

		// --foreground keeps smbd as this child process, so stop() can reach it and the processes
		// it forks.
		_smbd = new ProcessBuilder(tool("smbd"), "--foreground", "-s", confFile.toString())
				.redirectErrorStream(true).redirectOutput(new File(_dir, "smbd.out")).start().toHandle();
		// Polls the port every 100 ms for up to 30 s.
		long end = System.currentTimeMillis() + 30000;
		while(true)
		{
			try(Socket s = new Socket())
			{
				s.connect(new InetSocketAddress("127.0.0.1", _port), 1000);
				return;
			}
			catch(IOException e)
			{
				// Fails early if smbd has already exited, and puts its output and log in the error
				// message.
				if(!_smbd.isAlive() || System.currentTimeMillis() > end)
					throw new IOException("smbd did not start: " + read("smbd.out") + read("smbd.log"));
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Looks in /usr/sbin, then /usr/bin, and otherwise leaves the bare name to be found on the
	 * PATH.
	 */
	private static String tool(String name)
	{
		File f = new File("/usr/sbin", name);
		if(!f.exists())
			f = new File("/usr/bin", name);
		return f.exists() ? f.toString() : name;
	}

	/**
	 * Returns an empty string when the file is missing, so error messages can still be built.
	 */
	private String read(String name)
	{
		try
		{
			return new String(Files.readAllBytes(new File(_dir, name).toPath()), StandardCharsets.UTF_8);
		}
		catch(IOException e)
		{
			return "";
		}
	}

	private final File _dir;
	private int _port;
	private ProcessHandle _smbd;
}
