/*
 * Shows cloud storage locations in the locations list, giving every row the same icon and a
 * single-text row layout; the base adapter asks getIcon and createView for each row.
 */
package com.brinetro.eds.android.fragments.locations;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.locations.Location;

class CloudLocationViewAdapter extends LocationsViewAdapter
{
	private Drawable _icon;
	
	public CloudLocationViewAdapter(Context con)
	{		
		super(con);
		// Loaded once here so getIcon can return one shared drawable for every row.
		_icon = con.getResources().getDrawable(R.drawable.ic_clouds_list);
	}

	@Override
	protected Drawable getIcon(Location l)
	{
		return _icon;
	}

	@Override
	protected View createView()
	{
        LayoutInflater  mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
        return mInflater.inflate(R.layout.single_text_list_row, null);
	}
}
