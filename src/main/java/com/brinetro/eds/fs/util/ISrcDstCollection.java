package com.brinetro.eds.fs.util;

import android.os.Parcelable;

import com.brinetro.eds.locations.Location;

import java.io.IOException;

/**
 * The source and destination pairs of a file operation. Each location's current path is the
 * file or folder itself. Collections are parcelled, so they travel in intents.
 */
public interface ISrcDstCollection extends Iterable<ISrcDstCollection.ISrcDst>, Parcelable
{
	interface ISrcDst
	{
		/**
		 * Declared to throw because a location may be looked up only when first asked for.
		 */
		Location getSrcLocation() throws IOException;
		/**
		 * Null when the operation has no destination (delete, wipe).
		 */
		Location getDstLocation() throws IOException;
	}
}
