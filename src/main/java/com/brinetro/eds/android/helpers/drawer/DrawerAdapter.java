package com.brinetro.eds.android.helpers.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Drawer rows: each item's icon and title.
 */
public class DrawerAdapter extends ArrayAdapter<DrawerMenuItemBase>
{
	public DrawerAdapter(Context context)
	{
		super(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// simple_list_item_1 is a single TextView, so the cast holds.
		TextView tv = (TextView)super.getView(position, convertView, parent);
		DrawerMenuItemBase item = getItem(position);
		tv.setText(item.getTitle());
		tv.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		// The gap between icon and title reuses the row's left padding, so the spacing matches the
		// margin.
		tv.setCompoundDrawablePadding(tv.getPaddingLeft());
		return tv;
	}
}
