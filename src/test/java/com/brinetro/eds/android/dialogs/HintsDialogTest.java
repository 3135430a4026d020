package com.brinetro.eds.android.dialogs;

import android.os.Looper;
import android.text.Html;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinetro.eds.android.settings.UserSettings;
import com.galronix.cybersafe.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HintsDialogTest
{
	private FragmentActivity _activity;

	private DialogFragment showIfNeeded(String section)
	{
		FragmentManager fm = _activity.getSupportFragmentManager();
		// A new UserSettings on each call, so only what earlier dialogs stored is seen.
		HintsDialog.showDialogIfNeeded(fm, section, new UserSettings(_activity));
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment)fm.findFragmentByTag(HintsDialog.TAG);
	}

	@Test
	public void hintShownOncePerSectionAndNeverWhenTurnedOff()
	{
		_activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DialogFragment d = showIfNeeded(HintsDialog.SECTION_LOCATIONS_LIST);
		TextView text = (TextView)d.getDialog().findViewById(android.R.id.text1);
		// Only the first 10 characters of the hint, as rendered from its HTML, are compared.
		assertEquals(Html.fromHtml(_activity.getString(R.string.hint_locations_list)).toString().substring(0, 10), text.getText().toString().substring(0, 10));
		d.getDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Once its hint has been closed, the same section shows no dialog.
		assertNull(showIfNeeded(HintsDialog.SECTION_LOCATIONS_LIST));

		d = showIfNeeded(HintsDialog.SECTION_FILE_MANAGER_DEVICE);
		((CheckBox)d.getDialog().findViewById(android.R.id.checkbox)).setChecked(true);
		d.getDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(showIfNeeded(HintsDialog.SECTION_FILE_MANAGER_CONTAINER));
		// Turning hints off suppresses the container hint without marking its section visited.
		assertFalse(HintsDialog.isVisitedHint(HintsDialog.SECTION_FILE_MANAGER_CONTAINER, new UserSettings(_activity)));
	}
}
