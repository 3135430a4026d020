/*
 * Drawer entry that opens the about dialog. Its title and icon come from the host activity's
 * resources, and a click shows the dialog through the activity's support fragment manager.
 */
package com.brinetro.eds.android.helpers.drawer;

import android.graphics.drawable.Drawable;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.dialogs.AboutDialog;

public class AboutMenuItem extends DrawerMenuItemBase
{
    public AboutMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public String getTitle()
	{			
		return getDrawerController().getActivity().getString(R.string.about);		
	}

	@Override
	public Drawable getIcon()
	{		
		return getDrawerController().getActivity().getResources().getDrawable(R.drawable.ic_program_info);
	}

	@Override
	public void onClick(int pos)
	{					
		// The dialog is handed to the fragment manager first, and then the drawer is closed in the
		// same click.
		AboutDialog.showDialog(getDrawerController().getActivity().getSupportFragmentManager());		
		getDrawerController().closeDrawer();
	}	
}
