package com.brinetro.eds.fs.std;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.locations.DeviceBasedLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StdFsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void missingPathIsNotThereAndCantBeRead() throws IOException
	{
		// Neither the folder nor the file exists.
		Path missing = StdFs.getStdFs().getPath(tmp.getRoot().getPath()).combine("no/such.txt");
		assertFalse(missing.exists());
		assertFalse(missing.isFile());
		try
		{
			missing.getFile().getInputStream().close();
			fail();
		}
		catch(IOException expected)
		{
		}
		try
		{
			missing.getFile().getRandomAccessIO(File.AccessMode.Read).close();
			fail();
		}
		catch(IOException expected)
		{
		}
		DeviceBasedLocation loc = new DeviceBasedLocation(missing.getPathString());
		// Iterating from a missing source yields nothing instead of throwing.
		assertFalse(new SrcDstRec(loc, null).iterator().hasNext());
		// None of the calls above created the missing folder or file.
		assertTrue(tmp.getRoot().list().length == 0);
	}
}
