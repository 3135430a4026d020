package com.brinetro.eds.fs.util;

import android.os.Parcel;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The current path of the source location and, for a folder, everything below it. The destination
 * of each item is the same relative path under the current folder of the destination location,
 * e.g. copying /a into /b gives /a -> /b/a and /a/c -> /b/a/c. A file system root is walked but
 * not listed itself. The list is built by buildList() or on first iteration; a source that does
 * not exist gives an empty list.
 */
public class SrcDstRec implements ISrcDstCollection
{
	/**
	 * One collection per path of src; dirLast as in setIsDirLast.
	 */
	public static ISrcDstCollection fromPaths(Location src, Location dst, boolean dirLast, Collection<? extends Path> paths) throws IOException
	{
		ArrayList<SrcDstRec> res = new ArrayList<SrcDstRec>();
		for(Path p : paths)
		{
			SrcDstRec r = new SrcDstRec(SrcDstPair.locationAt(src, p), dst);
			r.setIsDirLast(dirLast);
			res.add(r);
		}
		return new SrcDstGroup(res);
	}

	public static ISrcDstCollection fromPathsNoDest(Location src, boolean dirLast, Collection<? extends Path> paths) throws IOException
	{
		return fromPaths(src, null, dirLast, paths);
	}

	public static final Creator<SrcDstRec> CREATOR = new Creator<SrcDstRec>()
	{
		@Override
		public SrcDstRec createFromParcel(Parcel in)
		{
			// Read in the order writeToParcel writes: the base pair, the dirLast flag, the record
			// count, then the records.
			SrcDstRec res = new SrcDstRec(new SrcDstPair(in));
			res._isDirLast = in.readInt() != 0;
			int count = in.readInt();
			// A count of -1 marks a list that was never built, so it stays null and is built on
			// first iteration. A count of 0 is an empty built list.
			if(count >= 0)
			{
				res._records = new ArrayList<SrcDstPair>();
				for(; count > 0; count--)
					res._records.add(new SrcDstPair(in));
			}
			return res;
		}

		@Override
		public SrcDstRec[] newArray(int size)
		{
			return new SrcDstRec[size];
		}
	};

	/**
	 * Keeps copies of the locations, so later moves of theirs don't change the list. Either may
	 * be null: no source gives an empty list, no destination an operation without one.
	 */
	public SrcDstRec(Location src, Location dst)
	{
		this(new SrcDstPair(src == null ? null : src.copy(), dst == null ? null : dst.copy()));
	}

	/**
	 * With true, a folder comes after its contents (for deleting); otherwise before them (for
	 * copying).
	 */
	public void setIsDirLast(boolean isDirLast)
	{
		_isDirLast = isDirLast;
	}

	public synchronized void buildList() throws IOException
	{
		// Starts from a fresh list, so a rebuild never appends to an old one.
		_records = new ArrayList<SrcDstPair>();
		_srcLocation = _base.getSrcLocation();
		_dstLocation = _base.getDstLocation();
		if(_srcLocation == null)
			return;
		try
		{
			Path src = _srcLocation.getCurrentPath();
			// The top item goes under its own name in the destination's current folder, e.g. /a
			// into /b gives /b/a.
			collect(src, _dstLocation == null ? null : _dstLocation.getCurrentPath().combine(src.getFileName()));
		}
		catch(IOException e)
		{
			// A failed walk leaves no partial list; the next iterator() tries again.
			_records = null;
			throw e;
		}
	}

	@Override
	public synchronized Iterator<ISrcDst> iterator()
	{
		if(_records == null)
			try
			{
				buildList();
			}
			catch(IOException e)
			{
				// Wrapped because Iterable.iterator cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		return new ArrayList<ISrcDst>(_records).iterator();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		_base.writeToParcel(dest);
		dest.writeInt(_isDirLast ? 1 : 0);
		// -1 keeps an unbuilt list apart from an empty one.
		dest.writeInt(_records == null ? -1 : _records.size());
		if(_records != null)
			for(SrcDstPair r : _records)
				r.writeToParcel(dest);
	}

	/**
	 * Called for every item found; adds its pair. dstPath is null without a destination.
	 */
	protected void addNextFile(Path srcPath, Path dstPath) throws IOException
	{
		_records.add(new SrcDstPair(
				SrcDstPair.locationAt(_srcLocation, srcPath),
				dstPath == null ? null : SrcDstPair.locationAt(_dstLocation, dstPath)));
	}

	private SrcDstRec(SrcDstPair base)
	{
		_base = base;
	}

	private void collect(Path src, Path dst) throws IOException
	{
		if(!src.exists())
			return;
		boolean isDir = src.isDirectory();
		boolean listed = !src.isRootDirectory();
		// A folder is added before its contents unless dirLast is set.
		if(listed && !(isDir && _isDirLast))
			addNextFile(src, dst);
		if(isDir)
			for(Path p : Util.listDir(src.getDirectory()))
				collect(p, dst == null ? null : dst.combine(p.getFileName()));
		if(listed && isDir && _isDirLast)
			addNextFile(src, dst);
	}

	private final SrcDstPair _base;
	private boolean _isDirLast;
	private ArrayList<SrcDstPair> _records;
	private Location _srcLocation, _dstLocation;
}
