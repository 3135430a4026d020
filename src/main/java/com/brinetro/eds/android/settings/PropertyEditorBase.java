package com.brinetro.eds.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galronix.cybersafe.mobile.R;

/**
 * Editor built from a layout whose optional R.id.titleTextView and R.id.descTextView show the
 * title and the description (hidden when the description id is 0).
 */
public abstract class PropertyEditorBase implements PropertyEditor
{
	protected PropertyEditorBase(Host host, int layoutResId, int titleResId, int descResId)
	{
		_host = host;
		_layoutResId = layoutResId;
		_titleResId = titleResId;
		_descResId = descResId;
	}

	@Override
	public View getView()
	{
		// Created once and then reused for the editor's whole life.
		if(_view == null)
			_view = createView();
		return _view;
	}

	/**
	 * By default the state is the stored value itself, so it is loaded again.
	 */
	@Override
	public void load(Bundle b)
	{
		load();
	}

	@Override
	public void save(Bundle b)
	{
	}

	protected View _view;
	/**
	 * Set by PropertiesManager.addProperty.
	 */
	protected int _propertyId;

	protected View createView()
	{
		// No parent is given, so the layout params of the layout's root are not applied.
		View v = LayoutInflater.from(_host.getContext()).inflate(_layoutResId, null);
		TextView tv = (TextView)v.findViewById(R.id.titleTextView);
		if(tv != null)
			tv.setText(_titleResId);
		tv = (TextView)v.findViewById(R.id.descTextView);
		if(tv != null)
		{
			// A description id of 0 hides the view instead of setting text.
			if(_descResId == 0)
				tv.setVisibility(View.GONE);
			else
				tv.setText(_descResId);
		}
		return v;
	}

	protected Host getHost()
	{
		return _host;
	}

	/**
	 * Key of this editor's state in the host's saved state.
	 */
	protected String getBundleKey()
	{
		// Example: the editor with id 2 uses "property_2". Before addProperty the id is 0, the
		// same as the first editor's.
		return "property_" + _propertyId;
	}

	/**
	 * Starts an activity whose result comes back to onPropertyRequestResult with the same
	 * propertyRequestCode (0-63).
	 */
	protected void requestActivity(Intent i, int propertyRequestCode)
	{
		((Activity)_host.getContext()).startActivityForResult(i, PropertiesManager.getRequestCode(_propertyId, propertyRequestCode));
	}

	/**
	 * Does nothing by default. Results arrive only if the host passes its onActivityResult on to
	 * PropertiesManager.onActivityResult.
	 */
	protected void onPropertyRequestResult(int propertyRequestCode, int resultCode, Intent data)
	{
	}

	protected int getTitleResId()
	{
		return _titleResId;
	}

	private final Host _host;
	private final int _layoutResId, _titleResId, _descResId;
}
