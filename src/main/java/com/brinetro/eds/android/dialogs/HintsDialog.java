/*
 * Shows a one-time hint for a named screen section and records which sections have been shown.
 * showDialogIfNeeded checks the global hint switch and the visited list before creating the
 * fragment. onCreate marks the section visited at once, so a hint counts as seen even if it is
 * closed without the button. The text is a string resource rendered as HTML, with inline images
 * looked up as drawables by name. A ticked checkbox at button press turns all hints off through
 * the "disable_hints" preference.
 */
package com.brinetro.eds.android.dialogs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Util;
import com.brinetro.eds.android.settings.UserSettings;

import java.util.ArrayList;

/**
 * Displays hint message for the current activity
 */
public class HintsDialog extends DialogFragment
{
    /**
     * Argument key that carries the section name from showDialog to onCreate and onCreateView.
     */
    private static final String ARG_SECTION = "hints_section";
    /**
     * Fragment tag used both to show the dialog and to look for an existing one before showing
     * another.
     */
    public static final String TAG = "HintsDialog";


    /**
     * Section names: each maps to one hint string in getHintText and is the value stored in the
     * visited list.
     */
    public static final String SECTION_LOCATIONS_LIST = "locations_list";
    public static final String SECTION_POST_CREATE_CONTAINER = "post_create_container";
    public static final String SECTION_FILE_MANAGER_CONTAINER = "file_manager_container";
    public static final String SECTION_FILE_MANAGER_DEVICE = "file_manager_device";
    public static final String SECTION_FILE_MANAGER_POST_COPY_CONTAINER = "file_manager_post_copy_container";
    public static final String SECTION_FILE_MANAGER_POST_COPY_DEVICE = "file_manager_post_copy_device";
    public static final String SECTION_FILE_MANAGER_POST_PASTE = "file_manager_post_paste";
    public static final String SECTION_LOCATIONS_LIST_CLOSE_CONTAINER = "locations_list_close_container";

    /**
     * Show hint dialog for the specified section unless disabled or already shown to user.
     *
     * @param fm Fragment manager
     * @param section Hint section
     * @param settings User settings
     */
    public static void showDialogIfNeeded(FragmentManager fm, String section, Settings settings)
    {
        // Returns without showing when hints are turned off globally or this section is already in
        // the visited list.
        if(settings.isHintDisabled() || isVisitedHint(section, settings))
            return;
        Fragment f = fm.findFragmentByTag(TAG);
        // Also skips when a hint dialog is already added and visible, so two hints do not stack;
        // one that is present but not visible does not block a new one.
        if(f!=null && f.isAdded() && f.isVisible())
            return;
        showDialog(fm, section);
    }

    /**
     * Check if the dialog had been shown for the specified section.
     *
     * @param section Hint section
     * @param settings User settings
     * @return True if the dialog had been shown
     */
    public static boolean isVisitedHint(String section, Settings settings)
    {
        return settings.getVisitedHintSections().contains(section);
    }

    /**
     * Show hint dialog for the specified section.
     *
     * @param fm Fragment manager
     * @param section Hint section
     */
	public static void showDialog(FragmentManager fm, String section) 
	{
        // Skips both checks made by showDialogIfNeeded, so a direct call shows the hint even if it
        // was seen before or hints are off.
        DialogFragment newFragment = new HintsDialog();
        Bundle b = new Bundle();
        b.putString(ARG_SECTION, section);
        newFragment.setArguments(b);
        newFragment.show(fm, TAG);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog);
        // _settings must be set before markAsRead, which reads and writes the visited list through
        // it.
        _settings = new UserSettings(getActivity());
        // The section is recorded when the fragment is created, not when it is dismissed.
        markAsRead();
	}	    

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View v = inflater.inflate(R.layout.hints_dialog, container);
    	TextView textView = (TextView)v.findViewById(android.R.id.text1);
    	// img tags in the hint HTML are resolved by _imageGetter; no tag handler is passed.
    	textView.setText(Html.fromHtml(getHintText(), _imageGetter, null));
    	_cb = (CheckBox)v.findViewById(android.R.id.checkbox);
    	v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() 
    	{    			
			@Override
			@SuppressLint("CommitPrefEdits")
			public void onClick(View v) 
			{
	    		// The global switch is written only when the box is ticked at button press; an
	    		// unticked box leaves the stored value, so this never turns hints back on.
	    		if(_cb.isChecked())
	    		{
	            	SharedPreferences prefs = _settings.getSharedPreferences();
	        		prefs.edit().putBoolean("disable_hints", true).commit();	    			
	    		}
	    		dismiss();
			}
		});
    	return v;
    }

    /**
     * Maps an img src to the drawable resource of the same name in the app's package and sizes it
     * to a 20 dp square; getIdentifier returns 0 for an unknown name, which gives null and no
     * bounds.
     */
    private final Html.ImageGetter _imageGetter = new Html.ImageGetter() 
    {		
		@Override
		public Drawable getDrawable(String source) 
		{
			Resources res = getResources();
			int resID = res.getIdentifier(source, "drawable", getActivity().getApplication().getPackageName());
			Drawable drawable = resID == 0 ? 
					null:
					res.getDrawable(resID);
			if(drawable!=null)
				drawable.setBounds(0, 0, 
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics()),
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics()));
		    return drawable;
		}
	};
    
	private String getHintText()
	{
		// A missing section argument yields empty text instead of a lookup.
		String section = getArguments().getString(ARG_SECTION);
		return section == null ? "" : getHintText(section);
	}
	
	private String getHintText(String section)
	{
		// Chain of equals checks from section constants to string resources; any unknown name
		// falls through to an empty string, which gives an empty hint.
		return SECTION_LOCATIONS_LIST.equals(section) ? 
				getString(R.string.hint_locations_list) :
				SECTION_POST_CREATE_CONTAINER.equals(section) ?
						getString(R.string.hint_post_create_container) :
						SECTION_FILE_MANAGER_CONTAINER.equals(section) ?
								getString(R.string.hint_file_manager_container) :
							SECTION_FILE_MANAGER_DEVICE.equals(section) ?
								getString(R.string.hint_file_manager_device) :
							SECTION_FILE_MANAGER_POST_COPY_CONTAINER.equals(section) ?
								getString(R.string.hint_file_manager_post_copy_container) :
							SECTION_FILE_MANAGER_POST_COPY_DEVICE.equals(section) ?
								getString(R.string.hint_file_manager_post_copy_device) :
							SECTION_FILE_MANAGER_POST_PASTE.equals(section) ?
								getString(R.string.hint_file_manager_post_paste) :
							SECTION_LOCATIONS_LIST_CLOSE_CONTAINER.equals(section) ?
								getString(R.string.hint_close_container) :
						"";
	}
	
	/**
	 * Copies the stored visited list, appends the section and writes the whole list back as one
	 * string built by Util.storeElementsToString. A section already in the list is appended again.
	 * A null section writes nothing.
	 */
	@SuppressLint("CommitPrefEdits")
	private static void markAsRead(String section, UserSettings settings)
	{
		if(section != null)
		{
            ArrayList<String> visitedSections = new ArrayList<>(settings.getVisitedHintSections());
            visitedSections.add(section);
        	SharedPreferences prefs = settings.getSharedPreferences();
    		prefs.edit().putString("visited_hint_sections", Util.storeElementsToString(visitedSections)).commit();
		}			
	}
	
	private void markAsRead()
	{		
		markAsRead(getArguments().getString(ARG_SECTION), _settings);
	}
	
	/**
	 * _cb is set in onCreateView and read by the button listener; _settings is created in
	 * onCreate.
	 */
	private CheckBox _cb;
	private UserSettings _settings;
}
