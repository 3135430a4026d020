package com.brinetro.eds.android.helpers.drawer;

import android.graphics.drawable.Drawable;

/**
 * One entry of the drawer.
 */
public abstract class DrawerMenuItemBase
{
	protected DrawerMenuItemBase(DrawerController drawerController)
	{
		_drawerController = drawerController;
	}

	public abstract String getTitle();

	public abstract Drawable getIcon();

	/**
	 * By default a tap only closes the drawer.
	 */
	public void onClick(int pos)
	{
		// Subclasses that override this call super or close the drawer themselves.
		getDrawerController().closeDrawer();
	}

	protected DrawerController getDrawerController()
	{
		return _drawerController;
	}

	private final DrawerController _drawerController;
}
