package com.brinetro.eds.android.settings;

import static com.brinetro.eds.android.activities.filemanager.FileManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.galronix.cybersafe.mobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathPropertyEditorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Host extends FragmentActivity implements PropertyEditor.Host
	{
		final PropertiesManager pm = new PropertiesManager();
		String saved;

		@Override
		protected void onCreate(Bundle state)
		{
			super.onCreate(state);
			ListView lv = new ListView(this);
			setContentView(lv);
			pm.initListView(lv);
			pm.addProperty(new PathPropertyEditor(this, R.string.temp_data_path, 0)
			{
				protected String loadText() { return getIntent().getStringExtra("path"); }
				protected void saveText(String t) { saved = t; }
			});
			pm.loadProperties();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			pm.onActivityResult(requestCode, resultCode, data);
		}

		public Context getContext() { return this; }
		public PropertiesManager getPropertiesManager() { return pm; }
	}

	@Test
	public void browseButtonPicksADeviceFolder() throws Exception
	{
		java.io.File start = tmp.newFolder("start");
		tmp.newFolder("start", "temp");
		Host h = Robolectric.buildActivity(Host.class, new Intent().putExtra("path", start.getPath())).setup().get();
		h.pm.getPropertyById(0).getView().findViewById(android.R.id.button1).performClick();
		Intent pick = shadowOf(h).getNextStartedActivityForResult().intent;
		FileManagerActivity fm = start(pick);
		click(fm, "temp");
		fm.findViewById(R.id.fileManagerSelectButton).performClick();
		shadowOf(h).receiveResult(pick, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		h.pm.saveProperties();

		assertEquals(new java.io.File(start, "temp").getPath(), h.saved);
	}
}
