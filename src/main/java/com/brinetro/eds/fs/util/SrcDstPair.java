package com.brinetro.eds.fs.util;

import android.net.Uri;
import android.os.Parcel;

import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.util.Collections;

/**
 * One source/destination pair. A pair read from a parcel keeps the location URIs and looks the
 * locations up through the global locations manager when they are first asked for.
 */
class SrcDstPair implements ISrcDstCollection.ISrcDst
{
	/**
	 * A copy of the location with its current path set to path.
	 */
	static Location locationAt(Location base, Path path)
	{
		// Works on a copy, so the path of base stays as it was.
		Location res = base.copy();
		res.setCurrentPath(path);
		return res;
	}

	SrcDstPair(Location src, Location dst)
	{
		_src = src;
		_dst = dst;
	}

	SrcDstPair(Parcel in)
	{
		// Source before destination, the order writeToParcel uses. A null URI comes back as null.
		_srcUri = Uri.CREATOR.createFromParcel(in);
		_dstUri = Uri.CREATOR.createFromParcel(in);
	}

	void writeToParcel(Parcel dest)
	{
		// A pair that was never resolved writes its stored URIs back, so it can pass through
		// parcels again without a lookup.
		Uri.writeToParcel(dest, _src != null ? _src.getLocationUri() : _srcUri);
		Uri.writeToParcel(dest, _dst != null ? _dst.getLocationUri() : _dstUri);
	}

	@Override
	public synchronized Location getSrcLocation() throws IOException
	{
		// Looked up at most once and then cached; synchronized so that two callers don't both look
		// it up. With no URI the result stays null.
		if(_src == null && _srcUri != null)
			_src = resolve(_srcUri);
		return _src;
	}

	@Override
	public synchronized Location getDstLocation() throws IOException
	{
		if(_dst == null && _dstUri != null)
			_dst = resolve(_dstUri);
		return _dst;
	}

	private static Location resolve(Uri uri) throws IOException
	{
		// One URI is asked for, so the result is the first entry.
		return LocationsManagerSpec.getLocationsManager().getLocations(Collections.singletonList(uri.toString())).get(0);
	}

	private Location _src, _dst;
	private Uri _srcUri, _dstUri;
}
