/*
 * Lists the loaded containers and opens the one the user picks. On selection, the container's
 * paths go into a Bundle, subclasses may add more through addOpenerArgs, and the fragment from
 * getOpener is added to the activity with those arguments. Once the location opens, SafeOpener
 * casts it and calls onSafeOpened. The password prompts the opener builds carry a
 * container-password label.
 */
package com.brinetro.eds.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.helpers.opener.LocationOpenerFragment;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.Location;

abstract public class SelectSafeDialog extends SingleChoiceDialog<ContainerBasedLocation>
{
    public static final String TAG = "SelectSafeDialog";

    /**
     * Opener base for subclasses: onSafeOpened receives the opened location cast to
     * ContainerBasedLocationSpec, so any other location type makes the cast throw.
     */
    public static abstract class SafeOpener extends LocationOpenerFragment
    {
        protected abstract void onSafeOpened(ContainerBasedLocationSpec loc);

        @Override
        public void onLocationOpened(Location loc)
        {
            onSafeOpened((ContainerBasedLocationSpec) loc);
        }

        @Override
        protected Intent getAskPasswordIntent()
        {
            // Both password intents get the same "label" extra on top of the intent built by the
            // base class.
            Intent i = super.getAskPasswordIntent();
            i.putExtra("label", getString(R.string.enter_container_password));
            return i;
        }

        @Override
        protected Intent getAskPatternPasswordIntent()
        {
            Intent i = super.getAskPatternPasswordIntent();
            i.putExtra("label", getString(R.string.enter_container_password));
            return i;
        }
    }

    @Override
    protected void onLoadItems()
    {
        fillList(LocationsManagerSpec.getLocationsManager().getLoadedContainers());
    }

    /**
     * Empty hook; subclasses override it to put extra entries into the opener's arguments before
     * they are attached.
     */
    protected void addOpenerArgs(Bundle args)
    {

    }

    @Override
    protected void onItemSelected(int position, ContainerBasedLocation item)
    {
        Bundle args = new Bundle();
        // Stores the chosen container's paths in the Bundle that becomes the opener's arguments.
        LocationsManagerSpec.storePathsInBundle(args, item, null);
        addOpenerArgs(args);
        Fragment opener = getOpener();
        opener.setArguments(args);

        // The opener goes into the activity's support fragment manager under a fixed tag, not in a
        // manager owned by this dialog.
        getActivity().getSupportFragmentManager().
                beginTransaction().
                add(opener, "com.brinetro.eds.android.locations.fragments.LocationOpenerFragment").
                commit();
    }

    /**
     * The returned fragment receives the arguments and is added right away on each selection.
     */
    protected abstract SafeOpener getOpener();

    @Override
    protected String getTitle()
    {
        return getString(R.string.select_safe);
    }
}
