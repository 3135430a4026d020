package com.brinetro.eds.fs.util;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The pairs of several collections, one after another.
 */
public class SrcDstGroup implements ISrcDstCollection
{
	public static final Creator<SrcDstGroup> CREATOR = new Creator<SrcDstGroup>()
	{
		@Override
		public SrcDstGroup createFromParcel(Parcel in)
		{
			ArrayList<ISrcDstCollection> parts = new ArrayList<ISrcDstCollection>();
			// First the count, then each part, in the order writeToParcel writes them.
			for(int i = in.readInt(); i > 0; i--)
				parts.add(in.<ISrcDstCollection>readParcelable(SrcDstGroup.class.getClassLoader()));
			return new SrcDstGroup(parts);
		}

		@Override
		public SrcDstGroup[] newArray(int size)
		{
			return new SrcDstGroup[size];
		}
	};

	public SrcDstGroup(Collection<? extends ISrcDstCollection> parts)
	{
		_parts = new ArrayList<ISrcDstCollection>(parts);
	}

	@Override
	public Iterator<ISrcDst> iterator()
	{
		// Flattened into a new list on each call, so changes to the parts after this don't show in
		// the iterator.
		ArrayList<ISrcDst> res = new ArrayList<ISrcDst>();
		for(ISrcDstCollection c : _parts)
			for(ISrcDst sd : c)
				res.add(sd);
		return res.iterator();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(_parts.size());
		for(ISrcDstCollection c : _parts)
			dest.writeParcelable(c, flags);
	}

	private final ArrayList<ISrcDstCollection> _parts;
}
