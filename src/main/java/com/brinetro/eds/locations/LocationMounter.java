package com.brinetro.eds.locations;

public interface LocationMounter
{
	/**
	 * Mount the location
	 */
	void mount(Mountable locationToOpen) throws Exception;

	/**
	 * Unmount the location
	 */
	void unmount(Mountable locationToClose, boolean forced) throws Exception;
	
}
