package com.brinetro.eds.android.settings;

import android.text.InputType;
import android.view.View;

/**
 * A non-negative whole number; an empty or invalid entry is passed on as -1.
 */
public abstract class IntPropertyEditor extends TextPropertyEditor
{
	public IntPropertyEditor(Host host, int titleResId, int descResId)
	{
		super(host, titleResId, descResId);
	}

	protected abstract int loadValue();
	protected abstract void saveValue(int value);

	@Override
	protected View createView()
	{
		View v = super.createView();
		_editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		return v;
	}

	@Override
	protected String loadText()
	{
		int v = loadValue();
		// A stored -1, or any negative value, shows as an empty box.
		return v < 0 ? "" : String.valueOf(v);
	}

	@Override
	protected void saveText(String text)
	{
		int v;
		try
		{
			// "  42 " gives 42. Empty text, "abc", "-5" and a number beyond int range all save -1.
			v = Integer.parseInt(text.trim());
		}
		catch(NumberFormatException e)
		{
			v = -1;
		}
		saveValue(v < 0 ? -1 : v);
	}
}
