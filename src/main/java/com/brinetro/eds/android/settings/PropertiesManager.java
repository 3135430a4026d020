package com.brinetro.eds.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps the editors of a settings screen, shows the enabled ones in a list and routes activity
 * results to the editor that asked for them.
 */
public class PropertiesManager
{
	public void initListView(ListView lv)
	{
		// Lets edit boxes and buttons inside rows take focus instead of the row.
		lv.setItemsCanFocus(true);
		lv.setAdapter(_adapter);
	}

	/**
	 * Adds an editor, creates its view and returns its id.
	 */
	public int addProperty(PropertyEditor pe)
	{
		// The id is the editor's index in _properties; editors are never removed, so ids stay
		// valid.
		int id = _properties.size();
		if(pe instanceof PropertyEditorBase)
			((PropertyEditorBase)pe)._propertyId = id;
		_properties.add(pe);
		// The view is made at once, so load and save can use it before the list shows the row.
		pe.getView();
		_adapter.notifyDataSetChanged();
		return id;
	}

	public PropertyEditor getPropertyById(int id)
	{
		return id >= 0 && id < _properties.size() ? _properties.get(id) : null;
	}

	/**
	 * Returns null if the editor is disabled.
	 */
	public PropertyEditor getEnabledPropertyById(int id)
	{
		return _disabled.contains(id) ? null : getPropertyById(id);
	}

	/**
	 * A disabled editor is hidden from the list and not saved.
	 */
	public void setPropertyEnabled(int id, boolean enabled)
	{
		// The adapter is told only when the set actually changed.
		if(enabled ? _disabled.remove(id) : _disabled.add(id))
			_adapter.notifyDataSetChanged();
	}

	public void loadProperties()
	{
		// A copy, so an editor's load may add editors without breaking the loop; editors added
		// that way are not loaded here.
		for(PropertyEditor pe : new ArrayList<>(_properties))
			pe.load();
	}

	public void loadProperties(Bundle b)
	{
		for(PropertyEditor pe : new ArrayList<>(_properties))
			pe.load(b);
	}

	/**
	 * Saves the enabled editors in the order they were added.
	 */
	public void saveProperties() throws Exception
	{
		for(PropertyEditor pe : getEnabledProperties())
			pe.save();
	}

	public void saveProperties(Bundle b)
	{
		// Disabled editors keep their state too, so they still find it after being enabled again.
		for(PropertyEditor pe : _properties)
			pe.save(b);
	}

	/**
	 * Hands a result to the editor whose request it answers; false if it is not such a result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Codes without bit 14, or with a bit above it, belong to something else.
		if((requestCode & ~0x3FFF) != REQUEST_FLAG)
			return false;
		// Example: id 3 with code 1 is 0x40C1; (0x40C1 >> 6) & 0xFF = 3 and 0x40C1 & 0x3F = 1.
		// Disabled editors still get their results, and a result for an unknown id is still
		// claimed.
		PropertyEditor pe = getPropertyById((requestCode >> 6) & 0xFF);
		if(pe instanceof PropertyEditorBase)
			((PropertyEditorBase)pe).onPropertyRequestResult(requestCode & 0x3F, resultCode, data);
		return true;
	}

	static int getRequestCode(int propertyId, int propertyRequestCode)
	{
		// Decodes back only for ids 0-255 and codes 0-63.
		return REQUEST_FLAG | (propertyId << 6) | propertyRequestCode;
	}

	/**
	 * Request codes of editors: flag bit 14, property id in bits 6-13, the editor's code in 0-5;
	 * they stay within the 16 bits a FragmentActivity allows.
	 */
	private static final int REQUEST_FLAG = 0x4000;

	private final ArrayList<PropertyEditor> _properties = new ArrayList<>();
	private final HashSet<Integer> _disabled = new HashSet<>();

	private ArrayList<PropertyEditor> getEnabledProperties()
	{
		ArrayList<PropertyEditor> res = new ArrayList<>();
		for(int i = 0; i < _properties.size(); i++)
			if(!_disabled.contains(i))
				res.add(_properties.get(i));
		return res;
	}

	private final BaseAdapter _adapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			// Positions count enabled editors only, so a position differs from the id once an
			// earlier editor is disabled.
			return getEnabledProperties().size();
		}

		@Override
		public Object getItem(int position)
		{
			return getEnabledProperties().get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Each row is its editor's own view, never recycled into another row.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getEnabledProperties().get(position).getView();
		}
	};
}
