package com.galronix.cybersafe.mobile.certs.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galronix.cybersafe.mobile.R;

/**
 * Asks for one name (layout ask_name_dialog) and hands the trimmed, non-empty text to
 * onNameEntered; an empty text keeps the dialog open.
 */
public abstract class AskNameDialog extends DialogFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No title bar: the prompt is part of the layout.
		setStyle(STYLE_NO_TITLE, R.style.Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.ask_name_dialog, container);
		((TextView)v.findViewById(android.R.id.text1)).setText(getPromptId());
		final EditText edit = (EditText)v.findViewById(android.R.id.edit);
		edit.setInputType(getInputType());
		v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// button1 cancels, so onNameEntered is never called.
				getDialog().cancel();
			}
		});
		v.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String name = edit.getText().toString().trim();
				if(name.isEmpty())
					return;
				// onNameEntered runs before dismiss(), while the dialog is still attached to its
				// activity.
				onNameEntered(name);
				dismiss();
			}
		});
		return v;
	}

	protected abstract int getPromptId();

	protected abstract int getInputType();

	protected abstract void onNameEntered(String name);
}
