package com.brinetro.eds.fs.util;

import com.brinetro.eds.locations.Location;

/**
 * One pair: the current paths of the two locations.
 */
public class SrcDstSingle extends SrcDstPlain
{
	public SrcDstSingle(Location src, Location dst)
	{
		// The pair holds the locations as given; they are not copied.
		add(src, dst);
	}
}
