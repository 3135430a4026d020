package com.brinetro.eds.android.activities.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the browsed location. Its extended info (an image preview when previews are on) is
 * loaded in the background by ExtendedFileInfoLoader and attached to the record afterwards.
 */
public class ExecutableFileRecord extends FsBrowserRecord
{
	/**
	 * What loadExtendedInfo found; attach() hands it to the record on the UI thread.
	 */
	public static class ExtFileInfo
	{
		public Drawable preview;

		public void attach(IFSBrowserRecord record)
		{
			// The record must be an ExecutableFileRecord, or the cast throws.
			ExecutableFileRecord rec = (ExecutableFileRecord) record;
			rec._preview = preview;
			// Cleared even when no preview was made, so getView stops requesting the info again.
			rec._needLoadExtInfo = false;
		}
	}

	public ExecutableFileRecord(Location loc, Path path, Context context) throws IOException
	{
		// Size and date are read once, here; a file that can't be read fails the constructor with
		// IOException.
		super(path, path.getFile().getSize(), path.getFile().getLastModified());
		_location = loc;
		_context = context;
		// Decided once; changing the previews setting later does not update an existing record.
		_needLoadExtInfo = UserSettings.getSettings(context).showPreviews() && isImage();
	}

	@Override
	public boolean isDirectory()
	{
		return false;
	}

	public Location getLocation()
	{
		return _location;
	}

	public boolean needLoadExtendedInfo()
	{
		return _needLoadExtInfo;
	}

	/**
	 * Runs off the UI thread.
	 */
	public ExtFileInfo loadExtendedInfo()
	{
		ExtFileInfo res = new ExtFileInfo();
		initExtFileInfo(res);
		return res;
	}

	protected void initExtFileInfo(ExtFileInfo info)
	{
		// Checked again because the setting may have changed between the request and the load.
		if(!UserSettings.getSettings(_context).showPreviews() || !isImage())
			return;
		try
		{
			Bitmap bmp = loadImage(_path, Preferences.FB_PREVIEW_WIDTH, Preferences.FB_PREVIEW_HEIGHT);
			if(bmp != null)
				info.preview = new BitmapDrawable(_context.getResources(),
						ThumbnailUtils.extractThumbnail(bmp, Preferences.FB_PREVIEW_WIDTH, Preferences.FB_PREVIEW_HEIGHT));
		}
		catch(IOException e)
		{
			Logger.log(e);
		}
	}

	/**
	 * Decodes the image, scaled down by a power of two while it stays larger than width x height;
	 * null if it isn't an image.
	 */
	public static Bitmap loadImage(Path path, int width, int height) throws IOException
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(path, opts);
		// The bounds pass decodes no pixels; a size of zero or less means the stream isn't a
		// decodable image.
		if(opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int scale = 1;
		// For example, 4000x3000 with a 200x200 target: halving to 2000, 1000 and 500 keeps both
		// sides at least 200, but 3000/16 = 187 stops it. Scale 8 gives 500x375.
		while(opts.outWidth / (scale * 2) >= width && opts.outHeight / (scale * 2) >= height)
			scale *= 2;
		// Fresh options, so inJustDecodeBounds is off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		return decode(path, opts);
	}

	protected final Context _context;
	protected boolean _needLoadExtInfo;
	protected Drawable _miniIcon;
	protected Drawable _preview;

	private final Location _location;

	private boolean isImage()
	{
		return FileOpsService.getMimeTypeFromExtension(_context, _path).startsWith("image/");
	}

	private static Bitmap decode(Path path, BitmapFactory.Options opts) throws IOException
	{
		// Each pass opens its own stream, so the file is read twice; finally closes it even when
		// decoding throws.
		InputStream in = path.getFile().getInputStream();
		try
		{
			return BitmapFactory.decodeStream(in, null, opts);
		}
		finally
		{
			in.close();
		}
	}
}
