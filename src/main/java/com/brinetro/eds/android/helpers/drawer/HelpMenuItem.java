/*
 * Drawer entry that opens the help viewer. Its title and icon come from the host activity's
 * resources.
 */
package com.brinetro.eds.android.helpers.drawer;

import android.graphics.drawable.Drawable;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.activities.HelpViewerActivity;

public class HelpMenuItem extends DrawerMenuItemBase
{
	public HelpMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public String getTitle()
	{			
		return getDrawerController().getActivity().getString(R.string.help);		
	}

	@Override
	public Drawable getIcon()
	{		
		return getDrawerController().getActivity().getResources().getDrawable(R.drawable.ic_menu_help);
	}

	@Override
	public void onClick(int pos)
	{			
		// The help viewer is started first, and then the drawer closes.
		HelpViewerActivity.openHelp(getDrawerController().getActivity(), null);		
		getDrawerController().closeDrawer();
	}
}
