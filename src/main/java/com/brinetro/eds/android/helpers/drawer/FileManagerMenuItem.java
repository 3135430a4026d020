/*
 * Drawer entry with the file manager title and icon from the host activity's resources. It defines
 * no onClick itself; subclasses such as FileManagerFileManagerMenuItem supply the click behavior.
 */
package com.brinetro.eds.android.helpers.drawer;

import android.graphics.drawable.Drawable;

import com.galronix.cybersafe.mobile.R;

public class FileManagerMenuItem extends DrawerMenuItemBase
{
	public FileManagerMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}
	
	@Override
	public String getTitle()
	{		
		return getDrawerController().getActivity().getString(R.string.file_manager);		
	}

	@Override
	public Drawable getIcon()
	{		
		return getDrawerController().getActivity().getResources().getDrawable(R.drawable.ic_file_manager);
	}
}
