/*
 * Uses the password entered in PasswordDialog as the encrypted pattern for a settings property.
 * The property id travels in the "property_id" argument. usePassword finds the pattern password
 * editor through the hosting activity and stores the password characters after
 * SimpleCrypto.charsToBytes converts them to bytes.
 */
package com.brinetro.eds.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.activities.ContainerSettingsActivity;
import com.brinetro.eds.android.settings.PropertyEditor;
import com.brinetro.eds.crypto.SimpleCrypto;

public class PasswordForPatternDialog extends PasswordDialog 
{	
	public static void showDialog(FragmentManager fm, int propertyId)
	{
	    DialogFragment newFragment = new PasswordForPatternDialog();
	    Bundle args = new Bundle();
	    args.putInt("property_id", propertyId);
	    newFragment.setArguments(args);
	    newFragment.show(fm, "PasswordForPatternDialog");
	}

	@Override
	protected void usePassword(char[] password)
	{
		PropertyEditor.Host act = (PropertyEditor.Host) getActivity();
        ContainerSettingsActivity.PatternPasswordPropertyEditor p =         				
        		(ContainerSettingsActivity.PatternPasswordPropertyEditor)act.getPropertiesManager().getPropertyById(getArguments().getInt("property_id"));        		
        // If no property has that id, nothing is stored; a property of another type makes the cast
        // throw.
        if(p!=null)
        	p.setEncryptedPattern(SimpleCrypto.charsToBytes(password));        		
	}
}
