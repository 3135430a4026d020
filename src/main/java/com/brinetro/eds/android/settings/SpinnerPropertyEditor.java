package com.brinetro.eds.android.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.galronix.cybersafe.mobile.R;

/**
 * A choice among getEntries(), stored as the chosen position (-1 for none).
 */
public abstract class SpinnerPropertyEditor extends PropertyEditorBase
{
	public SpinnerPropertyEditor(Host host, int titleResId, int descResId)
	{
		super(host, R.layout.property_spinner_editor, titleResId, descResId);
	}

	@Override
	public void load()
	{
		select(loadValue());
	}

	@Override
	public void save()
	{
		// Position -1 is saved when nothing is selected.
		saveValue(_spinner.getSelectedItemPosition());
	}

	@Override
	public void save(Bundle b)
	{
		b.putInt(getBundleKey(), _spinner.getSelectedItemPosition());
	}

	@Override
	public void load(Bundle b)
	{
		if(b.containsKey(getBundleKey()))
			select(b.getInt(getBundleKey()));
		else
			load();
	}

	protected abstract int loadValue();
	protected abstract void saveValue(int value);
	protected abstract ArrayAdapter<?> getEntries();

	@Override
	protected View createView()
	{
		View v = super.createView();
		_spinner = (Spinner)v.findViewById(R.id.propertySpinner);
		// The entries are read once, when the view is made.
		_spinner.setAdapter(getEntries());
		return v;
	}

	private Spinner _spinner;

	private void select(int position)
	{
		// A position outside the entries, such as -1 or one past a list that has shrunk, keeps the
		// current selection.
		if(position >= 0 && position < _spinner.getCount())
			_spinner.setSelection(position);
	}
}
