package com.brinetro.eds.fs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.DeviceBasedLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SrcDstRecTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * src/a/x.txt (3 bytes), src/a/b/y.bin (70000 bytes)
	 */
	private DeviceBasedLocation makeTree() throws IOException
	{
		// The location is the src folder, one level above a, so records name a and everything
		// below it.
		File a = tmp.newFolder("src", "a");
		write(new File(a, "x.txt"), "abc".getBytes());
		File b = new File(a, "b");
		b.mkdir();
		byte[] big = new byte[70000];
		// Bytes vary with the index, so a copy that drops or reorders a chunk fails the byte
		// comparison; 3 + 70000 = 70003 is the total checked later.
		for(int i = 0; i < big.length; i++)
			big[i] = (byte) (i * 31);
		write(new File(b, "y.bin"), big);
		return new DeviceBasedLocation(a.getParent());
	}

	private static void write(File f, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	private static List<String> srcNames(ISrcDstCollection recs) throws IOException
	{
		ArrayList<String> res = new ArrayList<String>();
		for(ISrcDstCollection.ISrcDst sd : recs)
			res.add(sd.getSrcLocation().getCurrentPath().getFileName());
		return res;
	}

	@Test
	public void listsTreeWithDirectoriesLastWhenAsked() throws IOException
	{
		DeviceBasedLocation src = makeTree();
		List<Path> sel = Collections.singletonList(src.getCurrentPath().combine("a"));

		// Four records: a, x.txt, b and y.bin. With directories last, each directory comes after
		// its contents, so a is last and b follows y.bin.
		List<String> dirLast = srcNames(SrcDstRec.fromPathsNoDest(src, true, sel));
		assertEquals(4, dirLast.size());
		assertEquals("a", dirLast.get(3));
		assertTrue(dirLast.indexOf("y.bin") < dirLast.indexOf("b"));

		// With directories first, each directory comes before its contents, so a is first and b
		// precedes y.bin.
		List<String> dirFirst = srcNames(SrcDstRec.fromPathsNoDest(src, false, sel));
		assertEquals("a", dirFirst.get(0));
		assertTrue(dirFirst.indexOf("b") < dirFirst.indexOf("y.bin"));
	}

	@Test
	public void copyThroughRecordsKeepsContentAndSize() throws IOException
	{
		DeviceBasedLocation src = makeTree();
		DeviceBasedLocation dst = new DeviceBasedLocation(tmp.newFolder("dst").getPath());
		ISrcDstCollection recs = SrcDstRec.fromPaths(src, dst, false, Collections.singletonList(src.getCurrentPath().combine("a")));
		for(ISrcDstCollection.ISrcDst sd : recs)
		{
			Path s = sd.getSrcLocation().getCurrentPath(), d = sd.getDstLocation().getCurrentPath();
			// This relies on the directories-first order (false above): each destination folder
			// exists before its files are copied.
			if(s.isDirectory())
				d.makeFullPath();
			else
				Util.copyFile(s, d);
		}
		for(String rel : new String[] {"a/x.txt", "a/b/y.bin"})
		{
			Path s = src.getCurrentPath().combine(rel), d = dst.getCurrentPath().combine(rel);
			assertEquals(s.getFile().getSize(), d.getFile().getSize());
			assertArrayEquals(Files.readAllBytes(new File(s.getPathString()).toPath()), Files.readAllBytes(new File(d.getPathString()).toPath()));
		}
		// Only the two files count, with 3 + 70000 = 70003 bytes.
		FilesCountAndSize cs = FilesCountAndSize.getFilesCountAndSize(false, recs);
		assertEquals(2, cs.filesCount);
		assertEquals(70003, cs.totalSize);
	}

	@Test
	public void parcelledRecordsNameTheSamePlaces() throws IOException
	{
		DeviceBasedLocation src = makeTree();
		DeviceBasedLocation dst = new DeviceBasedLocation(tmp.newFolder("dst").getPath());
		SrcDstRec rec = new SrcDstRec(src, dst);
		rec.buildList();
		ISrcDstCollection group = new SrcDstGroup(Collections.singletonList(rec));

		Parcel p = Parcel.obtain();
		// The group goes through a Parcel and is read back with this class loader, as when it
		// crosses a process boundary.
		p.writeParcelable(group, 0);
		p.setDataPosition(0);
		ISrcDstCollection back = p.readParcelable(getClass().getClassLoader());
		p.recycle();

		List<Uri> before = new ArrayList<Uri>(), after = new ArrayList<Uri>();
		for(ISrcDstCollection.ISrcDst sd : group)
			Collections.addAll(before, sd.getSrcLocation().getLocationUri(), sd.getDstLocation().getLocationUri());
		for(ISrcDstCollection.ISrcDst sd : back)
			Collections.addAll(after, sd.getSrcLocation().getLocationUri(), sd.getDstLocation().getLocationUri());
		// Five records (the src folder, a, x.txt, b, y.bin), each adding a source and a
		// destination URI.
		assertEquals(10, before.size());
		assertEquals(before, after);
	}
}
