package com.brinetro.eds.android.helpers.opener;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.brinetro.eds.android.activities.PasswordActivity;
import com.brinetro.eds.android.activities.PatternPasswordActivity;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationOpenerFragmentTest
{
	public static class Opener extends LocationOpenerFragment
	{
		static Location opened;

		@Override
		public void onLocationOpened(Location location)
		{
			opened = location;
		}
	}

	private static final String PASSWORD = "secret";
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	private ContainerBasedLocationSpec _box;
	private ActivityController<FragmentActivity> _host;

	@Before
	public void setUp() throws Exception
	{
		Path file = StdFs.getStdFs().getPath(_tmp.getRoot().getPath() + "/box.eds");
		EdsContainer.create(file, 3 << 20, PASSWORD.getBytes(), null).close(false);
		_box = new ContainerBasedLocationSpec(new DeviceBasedLocation(file.getPathString()), RuntimeEnvironment.getApplication(), UserSettings.getSettings());
		LocationsManagerSpec.getLocationsManager().addNewLocation(_box, false);
	}

	@After
	public void tearDown()
	{
		LocationsManagerSpec.setGlobalLocationsManager(null);
		UserSettings.closeSettings();
	}

	private Intent startOpener()
	{
		Opener.opened = null;
		_host = Robolectric.buildActivity(FragmentActivity.class).setup();
		Opener opener = new Opener();
		Bundle args = new Bundle();
		LocationsManagerSpec.storePathsInBundle(args, _box, null);
		opener.setArguments(args);
		_host.get().getSupportFragmentManager().beginTransaction().add(opener, "opener").commit();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(_host.get()).peekNextStartedActivityForResult().intent;
	}

	private void answer(Intent request, int resultCode, Intent result) throws InterruptedException
	{
		_host.pause();
		shadowOf(_host.get()).receiveResult(request, resultCode, result);
		_host.resume();
		for(int i = 0; i < 3000 && _host.get().getSupportFragmentManager().findFragmentByTag("opener") != null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void opensWithTheTypedPassword() throws Exception
	{
		Intent ask = startOpener();
		assertEquals(PasswordActivity.class.getName(), ask.getComponent().getClassName());
		answer(ask, FragmentActivity.RESULT_OK, new Intent().putExtra("password", "wrong".getBytes()));
		assertFalse(_box.isOpen());
		assertNull(Opener.opened);

		ask = startOpener();
		answer(ask, FragmentActivity.RESULT_OK, new Intent().putExtra("password", PASSWORD.getBytes()));
		assertTrue(_box.isOpen());
		assertEquals(_box.getLocationUri(), Opener.opened.getLocationUri());
		assertEquals(1, LocationsManagerSpec.getLocationsManager().getLocationsClosingOrder().size());
	}

	@Test
	public void storedPatternDecryptsThePassword() throws Exception
	{
		List<Integer> pattern = List.of(0, 4, 8, 5);
		_box.getExternalSettings().setPatternPassword(SimpleCrypto.encryptWithPassword(PatternPasswordActivity.getPatternDigest(pattern), PASSWORD.getBytes()));
		_box.saveExternalSettings();
		Intent ask = startOpener();
		assertEquals(PatternPasswordActivity.class.getName(), ask.getComponent().getClassName());

		// the pattern screen itself gives the result
		PatternPasswordActivity screen = Robolectric.buildActivity(PatternPasswordActivity.class, ask).setup().get();
		View grid = screen.findViewById(R.id.pattern_view);
		int action = MotionEvent.ACTION_DOWN;
		for(int cell : pattern)
		{
			float x = grid.getWidth() * (cell % 3 * 2 + 1) / 6f, y = grid.getHeight() * (cell / 3 * 2 + 1) / 6f;
			grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
			action = MotionEvent.ACTION_MOVE;
		}
		screen.findViewById(android.R.id.button1).performClick();
		assertEquals(FragmentActivity.RESULT_OK, shadowOf(screen).getResultCode());

		answer(ask, FragmentActivity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertTrue(_box.isOpen());
	}
}
