/*
 * Edits a multi-line text value for a settings property. showDialog packs the initial text, the
 * property id and an optional message resource id into the arguments. onCreateView fills the label
 * and editor from them. The confirm button writes the edited text back to the property found
 * through the hosting activity's properties manager. The other button cancels and writes nothing.
 */
package com.brinetro.eds.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.settings.MultilineTextPropertyEditor;
import com.brinetro.eds.android.settings.PropertyEditor;

public class MultilineEditTextDialog extends DialogFragment
{
    private final static String MESSAGE_ID = "message_id";
    private final static String PROPERTY_ID = "property_id";
    public final static String TAG = "MultilineEditTextDialog";

    /**
     * TEXT is stored in the arguments; onCreateView puts it into the editor.
     */
    private final static String TEXT = "text";

	
	public static void showDialog(FragmentManager fm, int propertyId, String data, int messageId) 
	{
	    DialogFragment newFragment = new MultilineEditTextDialog();
	    Bundle b = new Bundle();
	    b.putString(TEXT, data);
	    b.putInt(PROPERTY_ID, propertyId);
	    b.putInt(MESSAGE_ID, messageId);
	    newFragment.setArguments(b);
	    newFragment.show(fm, TAG);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog);
	}
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View v = inflater.inflate(R.layout.multi_line_edit_text_dialog, container);
        // A message id of 0 means no message; the label then keeps whatever the layout defines.
        int mid = getArguments().getInt(MESSAGE_ID);
        if(mid != 0)
        	((TextView)v.findViewById(android.R.id.text1)).setText(getString(mid));
        final EditText editText = (EditText)v.findViewById(android.R.id.edit);
        editText.setText(getArguments().getString(TEXT));

        v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() 
        {     			
			@Override
			public void onClick(View view) 
			{
				// Cancels through the dialog so its cancel handling runs; the property keeps its
				// old value.
				getDialog().cancel();
			}
		});
        v.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() 
        {     			
			@Override
			public void onClick(View view)
			{
		    	// The host must implement PropertyEditor.Host, and the property with the stored id
		    	// must be a MultilineTextPropertyEditor, or a cast throws. A missing property is
		    	// skipped, and the dialog still closes.
		    	PropertyEditor.Host host = 
		        		(PropertyEditor.Host)getActivity();
		        PropertyEditor pe =         				
        				host.getPropertiesManager().getPropertyById(getArguments().getInt(PROPERTY_ID));
		        if(pe!=null)    					
		            ((MultilineTextPropertyEditor)pe).setValue(editText.getText().toString());
				dismiss();
			}
		});
    	return v;
    }
}
