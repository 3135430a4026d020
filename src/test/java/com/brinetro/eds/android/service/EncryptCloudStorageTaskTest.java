package com.brinetro.eds.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.brinetro.eds.android.activities.filemanager.FileListViewAdapter;
import com.brinetro.eds.android.activities.filemanager.ReadDirTask;

import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.GDriveLocation;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.sync.CloudTestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EncryptCloudStorageTaskTest
{
	@Rule
	public CloudTestEnv env = new CloudTestEnv();

	@Test
	public void folderIsEncryptedInPlaceAndItsPlainCopiesGoWhenClosed() throws Exception
	{
		GDriveLocation loc = env.addDrive(CloudTestEnv.ADMIN);
		Path docs = loc.getFS().getPath("/docs");
		loc.getFS().getPath("/docs/sub").makeFullPath();
		CloudTestEnv.write(docs.combine("a.txt"), "alpha");
		CloudTestEnv.write(loc.getFS().getPath("/docs/sub/b.txt"), "beta");
		// "encrypt current folder" in the browser
		loc.setCurrentPath(docs);
		FileOpsService.encryptCloudStorage(env.ctx, loc, Collections.singletonList(docs));
		env.runServices();

		assertTrue(loc.getRawFS().getPath("/docs/cybersafe.cloud.conf").isFile());
		for(String p : new String[] { "/docs/a.txt", "/docs/sub/b.txt" })
			assertTrue(p, CloudTestEnv.isEncrypted(loc.getRawFS().getPath(p)));
		assertEquals("alpha", CloudTestEnv.read(loc.getFS().getPath("/docs/a.txt")));
		assertEquals("beta", CloudTestEnv.read(loc.getFS().getPath("/docs/sub/b.txt")));
		// the file browser marks them with a lock
		final FileListViewAdapter rows = new FileListViewAdapter(env.ctx);
		rows.add(ReadDirTask.createRecord(loc, loc.getFS().getPath("/docs/a.txt"), env.ctx));
		final FrameLayout list = new FrameLayout(env.ctx);
		CloudTestEnv.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return rows.getView(0, null, list).findViewById(R.id.fsbMiniIcon).getVisibility() == View.VISIBLE;
		});

		// the plain copies made on the way stay in the location's mirror until it is closed
		java.io.File mirror = new java.io.File(FileOpsService.getLocationMirror(UserSettings.getSettings(env.ctx).getWorkDir(),
				env.ctx, loc.getId()).getCurrentPath().getPathString());
		assertTrue(new java.io.File(mirror, "docs/a.txt").isFile());
		loc.close(false);
		assertFalse(new java.io.File(mirror, "docs").exists());
		try
		{
			loc.getCurrentPath();
			fail("a closed location gave its files");
		}
		catch(IOException expected)
		{
		}
	}
}
