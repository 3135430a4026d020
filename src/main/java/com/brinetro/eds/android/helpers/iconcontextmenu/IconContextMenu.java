package com.brinetro.eds.android.helpers.iconcontextmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * A menu resource shown as a list of icons and titles. Items can be found, hidden or disabled
 * before show(); the item passed to the listener returns the menu info given to show() from
 * getMenuInfo(), as a platform context menu item does.
 */
public class IconContextMenu
{
	public interface IconContextItemSelectedListener
	{
		void onIconContextItemSelected(MenuItem item);
	}

	public IconContextMenu(Context context, int menuResId)
	{
		_context = context;
		// The PopupMenu, anchored to a detached view, is never shown; it only supplies a Menu to
		// inflate into.
		_menu = new PopupMenu(context, new View(context)).getMenu();
		new MenuInflater(context).inflate(menuResId, _menu);
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener)
	{
		_listener = listener;
	}

	public MenuItem findItem(int itemId)
	{
		return _menu.findItem(itemId);
	}

	/**
	 * Shows the visible items; disabled ones are greyed and cannot be picked.
	 */
	public void show(final ContextMenu.ContextMenuInfo menuInfo)
	{
		final ArrayList<MenuItem> items = new ArrayList<>();
		// Hidden items are left out, so list positions differ from menu indexes; items maps a
		// tapped position back to its menu item.
		for(int i = 0; i < _menu.size(); i++)
			if(_menu.getItem(i).isVisible())
				items.add(_menu.getItem(i));
		ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(_context, android.R.layout.simple_list_item_1, items)
		{
			@Override
			public boolean isEnabled(int position)
			{
				// A disabled row cannot be tapped in the list.
				return getItem(position).isEnabled();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView tv = (TextView)super.getView(position, convertView, parent);
				MenuItem item = getItem(position);
				tv.setText(item.getTitle());
				tv.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				tv.setCompoundDrawablePadding(tv.getPaddingLeft());
				// Greys the row to match its disabled state.
				tv.setEnabled(item.isEnabled());
				return tv;
			}
		};
		new AlertDialog.Builder(_context)
				.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// With no listener, a tap only closes the dialog.
						if(_listener != null)
							_listener.onIconContextItemSelected(withMenuInfo(items.get(which), menuInfo));
					}
				})
				.show();
	}

	private final Context _context;
	private final Menu _menu;
	private IconContextItemSelectedListener _listener;

	private static MenuItem withMenuInfo(final MenuItem item, final ContextMenu.ContextMenuInfo menuInfo)
	{
		// A proxy over MenuItem: getMenuInfo returns the given menu info, and every other call
		// goes to the real item.
		return (MenuItem)Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class}, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				// Matching by name alone works because MenuItem has a single getMenuInfo method.
				if("getMenuInfo".equals(method.getName()))
					return menuInfo;
				try
				{
					return method.invoke(item, args);
				}
				catch(InvocationTargetException e)
				{
					// Rethrows the item's own exception instead of the reflection wrapper.
					throw e.getCause();
				}
			}
		});
	}
}
