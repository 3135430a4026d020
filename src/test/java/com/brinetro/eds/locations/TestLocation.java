package com.brinetro.eds.locations;

import android.content.Context;
import android.net.Uri;

import com.brinetro.eds.DefaultSettings;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.std.StdFs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: an openable location (URI test://<id>) that opens the device file system only
 * with the password PASSWORD, and records when it is closed in events.
 */
public class TestLocation extends OMLocationBase
{
	public static final String PASSWORD = "secret";

	/**
	 * Sets a global manager that also turns test:// URIs into these locations.
	 */
	public static LocationsManagerSpec installManager(Context context, final TestLocation... locations)
	{
		LocationsManagerSpec lm = new LocationsManagerSpec(context, UserSettings.getSettings(context))
		{
			@Override
			public Location getLocation(Uri uri) throws Exception
			{
				for(TestLocation l : locations)
					if(l.getLocationUri().equals(uri))
						return l;
				return super.getLocation(uri);
			}
		};
		LocationsManagerSpec.setGlobalLocationsManager(lm);
		return lm;
	}

	public TestLocation(String id, List<String> events)
	{
		super(new DefaultSettings());
		_locationId = id;
		_events = events;
	}

	public TestLocation(String id)
	{
		this(id, new ArrayList<String>());
	}

	public String patternPassword;

	@Override
	public void open() throws Exception
	{
		byte[] p = getSelectedPassword();
		if(p == null || !PASSWORD.equals(new String(p)))
			throw new Exception("wrong password");
		getSharedData().fs = StdFs.getStdFs();
	}

	@Override
	public void close(boolean force) throws IOException
	{
		_events.add("close " + getId() + (force ? " forced" : ""));
		getSharedData().fs = null;
	}

	@Override
	public Uri getLocationUri()
	{
		return Uri.parse("test://" + getId());
	}

	@Override
	public String getPatternPassword()
	{
		return patternPassword;
	}

	private final List<String> _events;
}
