package com.brinetro.eds.android.helpers.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetro.eds.android.activities.HelpViewerActivity;
import com.galronix.cybersafe.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerControllerTest
{
	public static class Host extends FragmentActivity
	{
		final DrawerController drawer = new DrawerController(this)
		{
			protected void addItems(DrawerAdapter adapter)
			{
				adapter.add(new HelpMenuItem(this));
				adapter.add(new AboutMenuItem(this));
			}
		};

		@Override
		protected void onCreate(Bundle state)
		{
			super.onCreate(state);
			DrawerLayout dl = new DrawerLayout(this);
			dl.setId(R.id.drawer_layout);
			dl.addView(new FrameLayout(this), new DrawerLayout.LayoutParams(-1, -1));
			ListView lv = new ListView(this);
			lv.setId(R.id.left_drawer);
			dl.addView(lv, new DrawerLayout.LayoutParams(300, -1, Gravity.START));
			setContentView(dl);
			drawer.init(state);
		}
	}

	@Test
	public void helpAndAboutItemsOpenTheirScreens()
	{
		Host h = Robolectric.buildActivity(Host.class).setup().get();
		ListView lv = (ListView)h.findViewById(R.id.left_drawer);
		assertEquals(h.getString(R.string.help), ((DrawerMenuItemBase)lv.getItemAtPosition(0)).getTitle());

		lv.performItemClick(null, 0, 0);
		Intent i = shadowOf(h).getNextStartedActivity();
		assertEquals(HelpViewerActivity.class.getName(), i.getComponent().getClassName());
		HelpViewerActivity help = Robolectric.buildActivity(HelpViewerActivity.class, i).setup().get();
		assertTrue(((TextView)help.findViewById(android.R.id.text1)).getText().toString().startsWith("Help"));

		lv.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(h.getSupportFragmentManager().findFragmentByTag("AboutDialog"));
		assertFalse(h.drawer.onBackPressed());
	}
}
