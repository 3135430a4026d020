package com.brinetro.eds.android.fragments;

import static com.brinetro.eds.android.activities.filemanager.FileManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.galronix.cybersafe.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FSBrowserFragmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	@After
	public void fresh()
	{
		reset();
	}

	@Test
	public void newFolderInContainer() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		FileManagerActivity a = start(browseIntent(box));
		assertTrue(shadowOf(a).clickMenuItem(R.id.new_dir));
		waitRead(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((FrameLayout) d.findViewById(android.R.id.custom)).getChildAt(0)).setText("Photos");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRead(a);

		// The new folder is the only row; a container root has no ".." row.
		assertEquals(Arrays.asList("Photos"), names(a));
		assertTrue(box.getFS().getPath("/Photos").isDirectory());
	}

	@Test
	public void openedFileIsViewedAsDecryptedCopy() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		write(box.getFS().getPath("/docs/note.txt"), "secret");
		FileManagerActivity a = start(browseIntent(box));
		click(a, "docs");
		click(a, "note.txt");
		// The decrypted copy is made off the main thread, so the view intent has to be waited for.
		Intent view = waitStarted(a);

		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file", view.getData().getScheme());
		// The copy's path ends with the file's path inside the container.
		assertTrue(view.getData().getPath().endsWith("/docs/note.txt"));
		assertEquals("secret", new String(Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void mediaIsStreamedWithRanges() throws Exception
	{
		// Robolectric's MimeTypeMap is empty until mappings are added, so without this the file
		// has no audio/mpeg type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		write(box.getFS().getPath("/song.mp3"), "0123456789abcdefghij");
		FileManagerActivity a = start(browseIntent(box));
		click(a, "song.mp3");
		Intent view = shadowOf(a).getNextStartedActivity();

		assertEquals("audio/mpeg", view.getType());
		HttpURLConnection c = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
		// Bytes 10 to 13 inclusive are 4 bytes, "abcd" of the 20-byte "0123456789abcdefghij", so
		// the reply is 206 with "bytes 10-13/20".
		c.setRequestProperty("Range", "bytes=10-13");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 10-13/20", c.getHeaderField("Content-Range"));
		assertEquals("abcd", new String(c.getInputStream().readAllBytes(), "UTF-8"));
		// Swapping the 32 hex digit segment for another value must give 404; only the issued URL
		// serves the file.
		HttpURLConnection other = (HttpURLConnection) new URL(view.getData().toString().replaceAll("/[0-9a-f]{32}/", "/0123/")).openConnection();
		assertEquals(404, other.getResponseCode());
	}

	@Test
	public void fileOverTempSizeLimitIsNotOpened() throws Exception
	{
		// A limit of 0 refuses every file: a toast is shown and no viewer is started.
		Preferences.getPreferences(ctx()).edit().putInt(Preferences.MAX_FILE_SIZE_TO_OPEN, 0).commit();
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		write(box.getFS().getPath("/a.txt"), "a");
		FileManagerActivity a = start(browseIntent(box));
		click(a, "a.txt");

		assertEquals(ctx().getString(R.string.err_temp_file_is_too_big), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void deviceFolderSortedBySizeFoldersFirst() throws Exception
	{
		// The sort mode is set before the start, so it applies to the first read.
		Preferences.getPreferences(ctx()).edit().putInt(Preferences.FILE_BROWSER_SORT_MODE, Preferences.FB_SORT_SIZE_DESC).commit();
		DeviceBasedLocation dir = new DeviceBasedLocation(tmp.getRoot().getPath());
		write(dir.getCurrentPath().combine("small.txt"), "1");
		write(dir.getCurrentPath().combine("big.txt"), "12345");
		write(dir.getCurrentPath().combine("sub/x.txt"), "x");
		FileManagerActivity a = start(browseIntent(dir));

		// A device folder has a ".." row; folders stay first even in size order, then big.txt (5
		// bytes) before small.txt (1 byte).
		assertEquals(Arrays.asList("..", "sub", "big.txt", "small.txt"), names(a));
	}

	@Test
	public void pickedFileIsReturnedToCaller() throws Exception
	{
		DeviceBasedLocation dir = new DeviceBasedLocation(tmp.getRoot().getPath());
		write(dir.getCurrentPath().combine("sub/key.pid"), "k");
		FileManagerActivity a = start(FileManagerActivity.getSelectPathIntent(ctx(), dir, false, true, false, false, true, true, true, true));
		a.findViewById(R.id.fileManagerSelectButton).performClick();
		// The select button alone does not finish this picker; clicking the file does.
		assertFalse(a.isFinishing());
		click(a, "sub");
		click(a, "key.pid");

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent res = shadowOf(a).getResultIntent();
		Path picked = dir.getCurrentPath().combine("sub/key.pid");
		// The path is returned as the data URI and also in a form the locations manager reads
		// back.
		assertEquals(picked.getPathString(), res.getData().getPath());
		ArrayList<Path> paths = new ArrayList<Path>();
		LocationsManagerSpec.getLocationsManager().getFromIntent(res, paths);
		assertEquals(Arrays.asList(picked), paths);
	}

	@Test
	public void previewReplacesImageIconWhenPreviewsAreOn() throws Exception
	{
		Preferences.getPreferences(ctx()).edit().putBoolean(Preferences.SHOW_PREVIEWS, true).commit();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 120 × 80 image encoded as PNG and written as raw bytes, since write() only takes text.
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
		Path p = box.getFS().getPath("/pic.png");
		java.io.OutputStream out = p.getFile().getOutputStream();
		out.write(png.toByteArray());
		out.close();
		FileManagerActivity a = start(browseIntent(box));
		// The preview is made in the background; row 0 is the image because a container root has
		// no ".." row.
		waitFor(() -> ((ImageView) a.getAdapter().getView(0, null, list(a)).findViewById(android.R.id.icon)).getDrawable() instanceof BitmapDrawable);
	}

	private static Intent waitStarted(FileManagerActivity a)
	{
		// A one-element array holds the intent, because the lambda cannot assign a local variable.
		Intent[] res = new Intent[1];
		waitFor(() -> (res[0] = shadowOf(a).getNextStartedActivity()) != null);
		return res[0];
	}
}
