package com.brinetro.eds.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.galronix.cybersafe.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PropertiesManagerTest
{
	static final Map<String, Object> store = new HashMap<>();

	public static class Host extends FragmentActivity implements PropertyEditor.Host
	{
		final PropertiesManager pm = new PropertiesManager();

		@Override
		protected void onCreate(Bundle state)
		{
			super.onCreate(state);
			ListView lv = new ListView(this);
			setContentView(lv);
			pm.initListView(lv);
			pm.addProperty(new CheckBoxPropertyEditor(this, R.string.settings, 0)
			{
				protected boolean loadValue() { return (Boolean)store.get("cb"); }
				protected void saveValue(boolean v) { store.put("cb", v); }
			});
			pm.addProperty(new TextPropertyEditor(this, R.string.settings, 0)
			{
				protected String loadText() { return (String)store.get("text"); }
				protected void saveText(String t) { store.put("text", t); }
			});
			pm.addProperty(new MultilineTextPropertyEditor(this, R.string.settings, 0)
			{
				protected String loadText() { return (String)store.get("ml"); }
				protected void saveText(String t) { store.put("ml", t); }
			});
			pm.addProperty(new ButtonPropertyEditor(this, R.string.settings, 0, R.string.edit)
			{
				protected void onButtonClick() { requestActivity(new Intent(Intent.ACTION_VIEW), 5); }
				protected void onPropertyRequestResult(int code, int resultCode, Intent data) { store.put("req", code + ":" + resultCode); }
			});
			if(state == null)
				pm.loadProperties();
			else
				pm.loadProperties(state);
		}

		@Override
		protected void onSaveInstanceState(Bundle out)
		{
			super.onSaveInstanceState(out);
			pm.saveProperties(out);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			if(!pm.onActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}

		public Context getContext() { return this; }
		public PropertiesManager getPropertiesManager() { return pm; }

		<T> T view(int property, int id) { return (T)pm.getPropertyById(property).getView().findViewById(id); }
	}

	@Before
	public void fillStore()
	{
		store.clear();
		store.put("cb", false);
		store.put("text", "a");
		store.put("ml", "x\ny");
	}

	@Test
	public void editsSurviveRecreationAndDisabledAreNotSaved() throws Exception
	{
		ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
		c.get().<CheckBox>view(0, android.R.id.checkbox).setChecked(true);
		c.get().<EditText>view(1, android.R.id.edit).setText("b");
		((MultilineTextPropertyEditor)c.get().pm.getPropertyById(2)).setValue("z");
		c.recreate();
		Host h = c.get();
		assertTrue(h.<CheckBox>view(0, android.R.id.checkbox).isChecked());
		assertEquals("b", h.<EditText>view(1, android.R.id.edit).getText().toString());
		assertEquals(false, store.get("cb"));
		h.pm.setPropertyEnabled(1, false);
		assertNull(h.pm.getEnabledPropertyById(1));
		h.pm.saveProperties();
		assertEquals(true, store.get("cb"));
		assertEquals("a", store.get("text"));
		assertEquals("z", store.get("ml"));
	}

	@Test
	public void multilineDialogEditsTheCurrentText() throws Exception
	{
		Host h = Robolectric.buildActivity(Host.class).setup().get();
		h.<android.view.View>view(2, android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment d = (DialogFragment)h.getSupportFragmentManager().findFragmentByTag("MultilineEditTextDialog");
		EditText edit = (EditText)d.getDialog().findViewById(android.R.id.edit);
		assertEquals("x\ny", edit.getText().toString());
		edit.setText("x\ny\nz");
		d.getDialog().findViewById(android.R.id.button2).performClick();
		h.pm.saveProperties();
		assertEquals("x\ny\nz", store.get("ml"));
	}

	@Test
	public void activityResultReachesTheRequestingEditor()
	{
		Host h = Robolectric.buildActivity(Host.class).setup().get();
		h.<android.view.View>view(3, android.R.id.button1).performClick();
		Intent started = shadowOf(h).getNextStartedActivity();
		shadowOf(h).receiveResult(started, Activity.RESULT_OK, new Intent());
		assertEquals("5:" + Activity.RESULT_OK, store.get("req"));
		assertFalse(h.pm.onActivityResult(5, Activity.RESULT_OK, null));
	}
}
