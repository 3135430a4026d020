package com.brinetro.eds.android.settings;

import android.view.View;
import android.widget.Button;

import com.galronix.cybersafe.mobile.R;

/**
 * A title, a description and a button that starts an action; it has no value to store.
 */
public abstract class ButtonPropertyEditor extends PropertyEditorBase
{
	public ButtonPropertyEditor(Host host, int titleResId, int descResId, int buttonTextResId)
	{
		// The layout holds the button with id android.R.id.button1; the title and description come
		// from the base class.
		super(host, R.layout.property_button_editor, titleResId, descResId);
		_buttonTextResId = buttonTextResId;
	}

	/**
	 * There is no value to show or store, so load and save do nothing.
	 */
	@Override
	public void load()
	{
	}

	@Override
	public void save()
	{
	}

	/**
	 * Null until the view is created.
	 */
	protected Button _button;

	protected abstract void onButtonClick();

	@Override
	protected View createView()
	{
		View v = super.createView();
		_button = (Button)v.findViewById(android.R.id.button1);
		_button.setText(_buttonTextResId);
		_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onButtonClick();
			}
		});
		return v;
	}

	private final int _buttonTextResId;
}
