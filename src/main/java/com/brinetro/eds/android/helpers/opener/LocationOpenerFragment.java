/*
 * Unlocks an Openable location before handing it to the base opener. The fragment's openLocation
 * picks the pattern screen, the password screen or a direct base open. The chosen activity's
 * answer comes back through onActivityResult, which queues a Runnable on _resHandler; that
 * Runnable merges the result extras into fresh task parameters and starts the opening task. The
 * nested task fragment then reads the password, pattern flag, keyfiles and username from those
 * parameters, applies them to the location, opens it and registers it before the base processing
 * runs.
 */
package com.brinetro.eds.android.helpers.opener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinetro.eds.android.activities.PasswordActivity;
import com.brinetro.eds.android.activities.PatternPasswordActivity;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.Openable;

import java.io.IOException;
import java.util.ArrayList;

public class LocationOpenerFragment extends LocationOpenerBaseFragment
{
	
	/**
	 * Task side of the opener: it turns the collected credential parameters into an opened,
	 * registered location.
	 */
	public static class OpenLocationTaskFragment extends LocationOpenerBaseFragment.OpenLocationTaskFragment
	{
		
	    @Override
	    protected void procLocation(TaskState state, Location location, Bundle param) throws Exception
	    {
	    	// The location is opened before super.procLocation, so the base processing sees it
	    	// already open; the cast requires every processed location to be an Openable.
	    	openLocation((Openable) location, param);
	        super.procLocation(state, location, param);
	    }
	
	    protected void openLocation(Openable location, Bundle param) throws Exception
	    {
			// A location that is already open is left untouched, so any credentials in param are
			// ignored for it.
			if (!location.isOpen())
			{
				// With the pattern flag set, the "password" bytes are not used directly: they are
				// combined with the location's stored pattern password to recover the real
				// password.
				if(param.getBoolean("is_pattern_password", false))
				{
					String pass = getPasswordFromPatternPassword(location, param.getByteArray("password"));
					// A null result sets no password, and open() is still attempted.
					if(pass!=null)
						location.setPassword(pass.getBytes());
				}
				else if (param.containsKey("password"))
					location.setPassword(param.getByteArray("password"));
				if (param.containsKey("keyfiles"))
					location.setKeyfiles(getKeyfilesPaths(param.getStringArrayList("keyfiles")));
				if (param.containsKey("username"))
					location.setUsername(param.getString("username"));
				// Registration comes only after open() returns, so a failed open throws before the
				// location is registered.
				location.open();
				_locationsManager.regOpenedLocation(location);
			}                 
	    }

		/**
		 * Returns null when the location stores no pattern password; otherwise the bytes, decoded
		 * with the platform default charset, and the stored value both go to
		 * SimpleCrypto.decryptWithPassword.
		 */
		public static String getPasswordFromPatternPassword(Openable location, byte[] patternPassword) throws Exception
		{
			String pass = location.getPatternPassword();
			return pass == null ? null : SimpleCrypto.decryptWithPassword(new String(patternPassword), pass);
		}

	    /**
	     * Keyfile entries are location strings that the manager resolves to locations, which are
	     * then mapped to their paths.
	     */
	    protected Iterable<Path> getKeyfilesPaths(ArrayList<String> locations) throws IOException
	    {
	    	return LocationsManager.getPathsFromLocations(_locationsManager.getLocations(locations));
	    }
	    	    
	}

    /**
     * Request codes that tell onActivityResult which credential screen answered.
     */
    protected static final int REQUEST_PASSWORD = 1;
    protected static final int REQUEST_PATTERN_PASSWORD = 2;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Any result other than those handled below, such as a cancel, is dropped without opening.
        switch (requestCode)
        {
        case REQUEST_PASSWORD:
            if (resultCode == Activity.RESULT_OK)
            	_resHandler.addResult(new Runnable()
					{
						@Override
						public void run()
						{
							usePassword(data);
						}
					});
            break;
        case REQUEST_PATTERN_PASSWORD:
            if (resultCode == Activity.RESULT_OK)
            	_resHandler.addResult(new Runnable()
				{
					@Override
					public void run()
					{
						usePattern(data);
					}
				});
			// the pattern screen asks to fall back to the regular password
			else if(resultCode == PatternPasswordActivity.RESULT_USE_PASSWORD)
				_resHandler.addResult(new Runnable()
				{
					@Override
					public void run()
					{
						askPassword();
					}
				});
            break;
        // Request codes this class does not own go to the base fragment.
        default:            
            super.onActivityResult(requestCode, resultCode, data);
        }
    }    
    
    @Override
	protected TaskFragment getOpenLocationTask()
	{
        return new OpenLocationTaskFragment();
	}    
    
    /**
     * The extras report which credentials the target location uses.
     */
    protected Intent getAskPasswordIntent()
    {
        Intent i = new Intent(getActivity(), PasswordActivity.class);
        Openable ol = getTargetLocation();
        i.putExtra("has_username", ol.hasUsername());
        i.putExtra("has_password", ol.hasPassword());
        i.putExtra("has_keyfiles", ol.hasKeyfiles());
        return i;
    }

	/**
	 * Carries the same extras as the password intent, but starts the pattern screen.
	 */
	protected Intent getAskPatternPasswordIntent()
	{
        Intent i = new Intent(getActivity(), PatternPasswordActivity.class);
		Openable ol = getTargetLocation();
		i.putExtra("has_username", ol.hasUsername());
		i.putExtra("has_password", ol.hasPassword());
		i.putExtra("has_keyfiles", ol.hasKeyfiles());
        return i;
    }
    
    @Override
    protected Openable getTargetLocation()
    {
        // Narrows the base target; a non-Openable target throws ClassCastException here.
        return (Openable) super.getTargetLocation();
    }
    
    @Override
    protected void openLocation()
    {
    	Openable ol = getTargetLocation();
        // A stored pattern password wins over the other checks: a closed location with both a
        // pattern password and required keyfiles goes to the pattern screen first. Open locations,
        // or ones needing nothing, go straight to the base open.
        if (!ol.isOpen() && ol.getPatternPassword()!=null)
        	askPatternPassword();
        else if (!ol.isOpen() && (ol.requirePassword() || ol.requireUsername() || ol.requireKeyfiles()))
            askPassword();
        else
        	super.openLocation();
    }

    protected void usePassword(Intent passwordActivityResult)
    {
    	// Extras from the credential screen are laid over the base parameters, so the screen's
    	// keys replace any matching base keys.
    	Bundle args = initOpenLocationTaskParams(getTargetLocation());
    	args.putAll(passwordActivityResult.getExtras());        
        startOpeningTask(args);        
    }
    
    protected void usePattern(Intent passwordActivityResult)
    {
        // A pattern result takes the same path; the task tells the two apart only by the
        // is_pattern_password key in the extras.
        usePassword(passwordActivityResult);
    }

	protected void askPatternPassword()
	{
		startActivityForResult(getAskPatternPasswordIntent(), REQUEST_PATTERN_PASSWORD);
	}

    protected void askPassword()
    {
        startActivityForResult(getAskPasswordIntent(), REQUEST_PASSWORD);
    }
}
