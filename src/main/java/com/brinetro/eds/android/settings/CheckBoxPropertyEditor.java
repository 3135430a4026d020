package com.brinetro.eds.android.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galronix.cybersafe.mobile.R;

/**
 * A boolean value shown as a check box.
 */
public abstract class CheckBoxPropertyEditor extends PropertyEditorBase
{
	public CheckBoxPropertyEditor(Host host, int titleResId, int descResId)
	{
		super(host, R.layout.settings_checkbox_editor, titleResId, descResId);
	}

	@Override
	public void load()
	{
		setChecked(loadValue());
	}

	@Override
	public void save()
	{
		saveValue(_checkBox.isChecked());
	}

	@Override
	public void save(Bundle b)
	{
		b.putBoolean(getBundleKey(), _checkBox.isChecked());
	}

	@Override
	public void load(Bundle b)
	{
		// Without a kept entry, as on a first start, the stored value is shown.
		if(b.containsKey(getBundleKey()))
			setChecked(b.getBoolean(getBundleKey()));
		else
			load();
	}

	protected CheckBox _checkBox;
	/**
	 * True while a stored or kept value is being put into the box, so onChecked can tell it
	 * from a user's tap.
	 */
	protected boolean _loadingValue;

	protected abstract boolean loadValue();
	protected abstract void saveValue(boolean value);

	/**
	 * Called when the box changes, also while a value is being loaded.
	 */
	protected void onChecked(boolean isChecked)
	{
	}

	@Override
	protected View createView()
	{
		View v = super.createView();
		_checkBox = (CheckBox)v.findViewById(android.R.id.checkbox);
		// The listener also fires for loads; onChecked reads _loadingValue to tell them apart.
		_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				onChecked(isChecked);
			}
		});
		return v;
	}

	private void setChecked(boolean checked)
	{
		// Set before the change, because the listener runs inside setChecked and must see it.
		_loadingValue = true;
		// finally clears the flag even if a listener throws, so later taps are not taken for
		// loads.
		try
		{
			_checkBox.setChecked(checked);
		}
		finally
		{
			_loadingValue = false;
		}
	}
}
