package com.brinetro.eds.android.fragments.locations;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.R;

/**
 * Rows of a locations list: icon, title and, when the row has one, an info line.
 */
abstract class LocationsViewAdapter extends ArrayAdapter<Location>
{
	public LocationsViewAdapter(Context context)
	{
		// Resource 0: getView builds its rows itself and never uses the adapter's resource.
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Every row comes from createView, so a recycled view has the same children.
		View v = convertView != null ? convertView : createView();
		Location loc = getItem(position);
		((ImageView) v.findViewById(android.R.id.icon)).setImageDrawable(getIcon(loc));
		((TextView) v.findViewById(android.R.id.text1)).setText(loc.getTitle());
		TextView info = (TextView) v.findViewById(android.R.id.text2);
		if(info != null)
		{
			String s = formatInfoString(loc);
			info.setText(s);
			// Visibility is set on every bind, because a recycled row may still be hidden from an
			// earlier location.
			info.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
		}
		return v;
	}

	protected abstract Drawable getIcon(Location location);

	/**
	 * The info line; null or empty for none.
	 */
	protected String formatInfoString(Location location)
	{
		return null;
	}

	/**
	 * A row with an icon (android.R.id.icon), the title (text1) and an info line (text2); a row
	 * without text2 shows no info.
	 */
	protected View createView()
	{
		return LayoutInflater.from(getContext()).inflate(R.layout.location_list_row, null);
	}
}
