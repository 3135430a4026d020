package com.brinetro.eds.android.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galronix.cybersafe.mobile.R;

/**
 * A one-line text value in an edit box.
 */
public abstract class TextPropertyEditor extends PropertyEditorBase
{
	public TextPropertyEditor(Host host, int titleResId, int descResId)
	{
		// Uses the default one-line layout; subclasses with their own layout call the protected
		// constructor.
		this(host, R.layout.property_text_editor, titleResId, descResId);
	}

	@Override
	public void load()
	{
		_editText.setText(loadText());
	}

	@Override
	public void save() throws Exception
	{
		// The text is passed on as typed, without trimming.
		saveText(_editText.getText().toString());
	}

	@Override
	public void save(Bundle b)
	{
		b.putString(getBundleKey(), _editText.getText().toString());
	}

	@Override
	public void load(Bundle b)
	{
		// Restores text typed but not yet saved; without a kept entry the stored value is loaded.
		if(b.containsKey(getBundleKey()))
			_editText.setText(b.getString(getBundleKey()));
		else
			load();
	}

	protected EditText _editText;

	/**
	 * The layout must hold an EditText with id android.R.id.edit.
	 */
	protected TextPropertyEditor(Host host, int layoutResId, int titleResId, int descResId)
	{
		super(host, layoutResId, titleResId, descResId);
	}

	protected abstract String loadText();

	/**
	 * May throw to reject the text; the error stops saving.
	 */
	protected abstract void saveText(String text) throws Exception;

	@Override
	protected View createView()
	{
		View v = super.createView();
		_editText = (EditText)v.findViewById(android.R.id.edit);
		return v;
	}
}
