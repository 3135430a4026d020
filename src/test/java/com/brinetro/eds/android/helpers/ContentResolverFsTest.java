package com.brinetro.eds.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.locations.ContentResolverLocation;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.locations.DeviceBasedLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class ContentResolverFsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sharedItemIsCopiedUnderItsNameAfterAParcel() throws Exception
	{
		Context ctx = EdsApplication.getAppContext();
		ContentResolver cr = ctx.getContentResolver();
		// "%20" in the item name; the copy is expected under the decoded name "report 1.txt".
		Uri item = Uri.parse("content://other.app/files/report%201.txt");
		shadowOf(cr).registerInputStream(item, new ByteArrayInputStream("shared data".getBytes()));
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_STREAM, item);

		Collection<? extends Path> paths = ContentResolverFs.fromSendIntent(send, cr);
		DeviceBasedLocation dst = new DeviceBasedLocation(tmp.getRoot().getPath());
		ISrcDstCollection recs = SrcDstRec.fromPaths(new ContentResolverLocation(ctx), dst, false, paths);
		// Written to a Parcel and read back, as when the records cross processes; the copy below
		// must work from the rebuilt collection. setDataPosition(0) rewinds before reading.
		Parcel p = Parcel.obtain();
		p.writeParcelable(recs, 0);
		p.setDataPosition(0);
		recs = p.readParcelable(getClass().getClassLoader());
		p.recycle();

		int n = 0;
		for(ISrcDstCollection.ISrcDst sd : recs)
		{
			com.brinetro.eds.fs.util.Util.copyFile(sd.getSrcLocation().getCurrentPath(), sd.getDstLocation().getCurrentPath());
			n++;
		}
		// A SEND intent with one stream gives exactly one record.
		assertEquals(1, n);
		assertEquals("shared data", new String(Files.readAllBytes(new File(tmp.getRoot(), "report 1.txt").toPath())));
	}
}
