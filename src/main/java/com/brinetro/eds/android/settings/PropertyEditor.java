package com.brinetro.eds.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * One row of a settings list: it loads a value into its view and saves it back.
 */
public interface PropertyEditor
{
	/**
	 * The screen that holds the editors.
	 */
	interface Host
	{
		/**
		 * requestActivity needs an Activity here; MultilineTextPropertyEditor needs a
		 * FragmentActivity.
		 */
		Context getContext();
		PropertiesManager getPropertiesManager();
	}

	View getView();

	/**
	 * Shows the stored value.
	 */
	void load();

	/**
	 * Restores the edited state kept by save(Bundle).
	 */
	void load(Bundle b);

	/**
	 * Stores the edited value.
	 */
	void save() throws Exception;

	/**
	 * Keeps the edited state across re-creation of the host.
	 */
	void save(Bundle b);
}
