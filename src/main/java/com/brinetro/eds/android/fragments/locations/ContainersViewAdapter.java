/*
 * Shows loaded containers with an open or closed safe icon and an info line naming the container
 * file and its size. Each location is cast to ContainerBasedLocation, so this adapter only suits
 * lists holding containers.
 */
package com.brinetro.eds.android.fragments.locations;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.Location;

import java.io.IOException;

class ContainersViewAdapter extends LocationsViewAdapter
{
    private Drawable _openedContainerBitmap, _closedContainerBitmap;

    public ContainersViewAdapter(Context context)
    {
    	super(context);
        _openedContainerBitmap = context.getResources().getDrawable(R.drawable.ic_open_safe);
        _closedContainerBitmap = context.getResources().getDrawable(R.drawable.ic_closed_safe);        
    }

    @Override
    protected Drawable getIcon(Location location)
    {
        // The closed icon shows only when the container is neither open nor mounted; either state
        // alone gives the opened icon.
        return ((!((ContainerBasedLocation) location).isOpen() &&
                !((ContainerBasedLocation) location).isMounted())
                    ?
                _closedContainerBitmap
                    :
                _openedContainerBitmap
               );
    }

    @Override
    protected String formatInfoString(Location loc)
    {
    	String info = null;
        try
        {
            Location contLoc =  ((ContainerBasedLocation)loc).getContainerLocation();
            // Produces the container file's text on the first line, then the localized size label
            // and a formatted size such as "1.5 MB" on the second. An IOException leaves info
            // null.
            info = String.format("%s\n%s: %s",contLoc.toString(), getContext().getText(R.string.size), Formatter.formatFileSize(getContext(), contLoc.getCurrentPath().getFile().getSize()));
        }
        catch (IOException e) 
        {            
        }
        return info;
    }
    
}
