package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationDialogTest
{
	public static class Question extends ConfirmationDialog
	{
		static String answer = "";

		protected String getTitle() { return "Sure?"; }
		protected void onYes() { answer += "yes"; }
		protected void onNo() { answer += "no"; }
	}

	private void answer(int button)
	{
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Question q = new Question();
		q.show(a.getSupportFragmentManager(), "q");
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog)q.getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonsGiveTheirAnswers()
	{
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("yesno", Question.answer);
	}
}
