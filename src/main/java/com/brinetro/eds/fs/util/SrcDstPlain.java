package com.brinetro.eds.fs.util;

import android.os.Parcel;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A flat list of pairs: folders are not expanded.
 */
public class SrcDstPlain implements ISrcDstCollection
{
	/**
	 * Each path of src goes into the current folder of dst under its own name.
	 */
	public static ISrcDstCollection fromPaths(Location src, Location dst, Collection<? extends Path> paths) throws IOException
	{
		// The destination folder is read once, so every pair goes into the same folder.
		SrcDstPlain res = new SrcDstPlain();
		Path dstFolder = dst.getCurrentPath();
		for(Path p : paths)
			res.add(SrcDstPair.locationAt(src, p), SrcDstPair.locationAt(dst, dstFolder.combine(p.getFileName())));
		return res;
	}

	public static ISrcDstCollection fromPathsNoDest(Location src, Collection<? extends Path> paths) throws IOException
	{
		SrcDstPlain res = new SrcDstPlain();
		for(Path p : paths)
			res.add(SrcDstPair.locationAt(src, p), null);
		return res;
	}

	public static final Creator<SrcDstPlain> CREATOR = new Creator<SrcDstPlain>()
	{
		@Override
		public SrcDstPlain createFromParcel(Parcel in)
		{
			SrcDstPlain res = new SrcDstPlain();
			// The record count comes first, then the pairs in list order, matching writeToParcel.
			// The two methods must change together.
			for(int i = in.readInt(); i > 0; i--)
				res._records.add(new SrcDstPair(in));
			return res;
		}

		@Override
		public SrcDstPlain[] newArray(int size)
		{
			return new SrcDstPlain[size];
		}
	};

	public SrcDstPlain()
	{
	}

	/**
	 * Adds a pair; dst may be null.
	 */
	public void add(Location src, Location dst)
	{
		_records.add(new SrcDstPair(src, dst));
	}

	@Override
	public Iterator<ISrcDst> iterator()
	{
		// Iterates a snapshot, so adding pairs while iterating does not disturb the loop.
		return new ArrayList<ISrcDst>(_records).iterator();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Written in the order createFromParcel reads them back.
		dest.writeInt(_records.size());
		for(SrcDstPair r : _records)
			r.writeToParcel(dest);
	}

	private final ArrayList<SrcDstPair> _records = new ArrayList<SrcDstPair>();
}
