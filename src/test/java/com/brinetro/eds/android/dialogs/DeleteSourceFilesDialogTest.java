package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeleteSourceFilesDialogTest
{
	@Test
	public void yesWipesTheSourcesAndClosesTheScreen()
	{
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Bundle args = new Bundle();
		// The id handed to the dialog has to come back unchanged in the wipe request.
		args.putInt("com.brinetro.eds.NOTIFICATION_ID", 7);
		DeleteSourceFilesDialog.showDialog(host.getSupportFragmentManager(), args);
		// Idling runs the fragment transaction so the dialog can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DeleteSourceFilesDialog d = (DeleteSourceFilesDialog) host.getSupportFragmentManager().findFragmentByTag("DeleteSourceFilesDialog");
		((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Yes only starts the wipe service, with action "wipe" and the same notification id, and
		// then closes the host.
		Intent wipe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("wipe", wipe.getAction());
		assertEquals(7, wipe.getIntExtra("com.brinetro.eds.NOTIFICATION_ID", 0));
		assertTrue(host.isFinishing());
	}
}
