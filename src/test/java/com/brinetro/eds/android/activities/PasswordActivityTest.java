package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.galronix.cybersafe.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest
{
	@Test
	public void verifyModeRefusesDifferentEntries()
	{
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class);
		// The verify_password extra puts the activity in the mode where the second field must
		// match the first before OK closes it.
		i.putExtra("verify_password", true);
		PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class, i).setup().get();
		((EditText) a.findViewById(R.id.password_edit)).setText("pa55");
		((EditText) a.findViewById(R.id.confirm_password_edit)).setText("pa56");
		a.findViewById(android.R.id.button1).performClick();
		// A mismatch keeps the activity open and leaves the result cancelled, so the second field
		// can be corrected.
		assertFalse(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		((EditText) a.findViewById(R.id.confirm_password_edit)).setText("pa55");
		a.findViewById(android.R.id.button1).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result carries the first field as bytes and has no keyfiles extra.
		assertArrayEquals("pa55".getBytes(), PasswordActivity.getPasswordFromResult(shadowOf(a).getResultIntent().getExtras()));
		assertFalse(shadowOf(a).getResultIntent().hasExtra("keyfiles"));
	}
}
