package com.brinetro.eds.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;

/**
 * A path typed in or picked with the browse button.
 */
public abstract class PathPropertyEditor extends TextPropertyEditor
{
	public PathPropertyEditor(Host host, int titleResId, int descResId)
	{
		super(host, R.layout.property_path_editor, titleResId, descResId);
	}

	@Override
	protected View createView()
	{
		View v = super.createView();
		v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A null intent means the start location failed, and the click then does nothing.
				Intent i = getSelectPathIntent();
				if(i != null)
					requestActivity(i, REQUEST_SELECT_PATH);
			}
		});
		return v;
	}

	/**
	 * The picker started by the browse button: a device folder, starting at the typed one if it
	 * exists; its result data is the picked location's URI.
	 */
	protected Intent getSelectPathIntent()
	{
		try
		{
			String cur = _editText.getText().toString();
			// Only an existing folder becomes the start; empty text or any other text opens the
			// picker with no start.
			Location start = !cur.isEmpty() && new java.io.File(cur).isDirectory() ? new DeviceBasedLocation(cur) : null;
			return FileManagerActivity.getSelectPathIntent(getHost().getContext(), start, false, false, true, true, true, false, false, false);
		}
		catch(IOException e)
		{
			// The error is shown and no picker is opened.
			Logger.showAndLog(e);
			return null;
		}
	}

	/**
	 * Puts the picked path into the edit box.
	 */
	protected void onPathSelected(Intent result)
	{
		// The URI's path, not its whole string, goes into the box.
		_editText.setText(result.getData().getPath());
	}

	@Override
	protected void onPropertyRequestResult(int propertyRequestCode, int resultCode, Intent data)
	{
		// Cancels, other codes and results without a URI are ignored.
		if(propertyRequestCode == REQUEST_SELECT_PATH && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
			onPathSelected(data);
	}

	/**
	 * Must stay within 0-63, the bits an editor's code gets in the request code.
	 */
	private static final int REQUEST_SELECT_PATH = 1;
}
