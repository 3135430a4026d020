package com.brinetro.eds.android.settings;

import android.view.View;
import android.widget.TextView;

import com.galronix.cybersafe.mobile.R;

/**
 * A read-only value shown under its title.
 */
public abstract class StaticPropertyEditor extends PropertyEditorBase
{
	public StaticPropertyEditor(Host host, int titleResId)
	{
		// Description id 0 hides the description view.
		super(host, R.layout.property_static_editor, titleResId, 0);
	}

	@Override
	public void load()
	{
		_textView.setText(loadText());
	}

	/**
	 * The value is read-only, so nothing is stored.
	 */
	@Override
	public void save()
	{
	}

	protected abstract String loadText();

	@Override
	protected View createView()
	{
		View v = super.createView();
		_textView = (TextView)v.findViewById(android.R.id.text1);
		return v;
	}

	private TextView _textView;
}
