package com.brinetro.eds.android.helpers.drawer;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.activities.LocationsListActivity;

public class ExitMenuItem extends DrawerMenuItemBase
{
	public ExitMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public String getTitle()
	{		
		return getDrawerController().getActivity().getString(R.string.stop_service_and_exit);		
	}

	@Override
	public Drawable getIcon()
	{		
		return getDrawerController().getActivity().getResources().getDrawable(R.drawable.ic_menu_exit);
	}

	@Override
	public void onClick(int pos)
	{					
		// Closes the drawer, then asks LocationsListActivity to close all containers and finishes
		// this activity so it leaves the back stack.
		getDrawerController().closeDrawer();
		
		Intent i = new Intent(getDrawerController().getActivity(), LocationsListActivity.class);
		i.setAction("com.brinetro.eds.android.action.CLOSE_ALL_CONTAINERS");
		getDrawerController().getActivity().startActivity(i);
		getDrawerController().getActivity().finish();
	}
}
