package com.galronix.cybersafe.mobile.sync.service;

import static com.galronix.cybersafe.mobile.sync.CloudTestEnv.read;
import static com.galronix.cybersafe.mobile.sync.CloudTestEnv.waitFor;
import static com.galronix.cybersafe.mobile.sync.CloudTestEnv.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.GDriveLocation;
import com.galronix.cybersafe.mobile.sync.CloudTestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest
{
	@Rule
	public CloudTestEnv env = new CloudTestEnv();

	@Test
	public void filesWrittenOnEitherSideAppearOnTheOtherEncryptedInTheCloud() throws Exception
	{
		// The account is the admin's, so the drive belongs to the identity made in before().
		GDriveLocation drive = env.addDrive(CloudTestEnv.ADMIN);
		ContainerBasedLocationSpec container = env.syncedContainer(drive);
		// the first sync ends saving the state; later changes are found by the sync loop
		waitFor(() -> container.getFS().getPath("/.cs-sync").exists());

		write(drive.getFS().getPath("/box/b.txt"), "beta");
		// the cloud's changes are asked for once a minute
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Path localB = container.getFS().getPath("/b.txt");
		// waitFor is used because SyncTask runs on its own thread.
		waitFor(() -> localB.exists() && "beta".equals(read(localB)));

		container.getFS().getPath("/notes").makeFullPath();
		write(container.getFS().getPath("/notes/a.txt"), "alpha");
		Path remoteA = drive.getFS().getPath("/box/notes/a.txt");
		waitFor(() -> remoteA.exists());
		// The raw file system shows the bytes as stored, while getFS reads them back decrypted.
		assertTrue(CloudTestEnv.isEncrypted(drive.getRawFS().getPath("/box/notes/a.txt")));
		assertEquals("alpha", read(remoteA));

		// The check comes right after close, so close must already have ended every SyncTask
		// thread.
		container.close(false);
		for(Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t instanceof SyncTask);
	}
}
