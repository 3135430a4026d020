package com.brinetro.eds.android.activities.filemanager;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetro.eds.android.helpers.ExtendedFileInfoLoader;
import com.galronix.cybersafe.mobile.R;

import java.util.Collection;
import java.util.Date;

/**
 * The rows of the browsed folder: icon (or the preview once loaded, with a mini icon over it),
 * name, and size and date.
 */
public class FileListViewAdapter extends ArrayAdapter<IFSBrowserRecord>
{
	public FileListViewAdapter(Context context)
	{
		super(context, R.layout.fs_browser_row);
	}

	public void setRecords(Collection<? extends IFSBrowserRecord> records)
	{
		// Change notifications are off while refilling, so the list redraws once.
		// notifyDataSetChanged turns them back on.
		setNotifyOnChange(false);
		clear();
		for(IFSBrowserRecord r : records)
			add(r);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView != null ? convertView :
				LayoutInflater.from(getContext()).inflate(R.layout.fs_browser_row, parent, false);
		IFSBrowserRecord rec = getItem(position);
		((TextView) v.findViewById(android.R.id.text1)).setText(rec.getName());
		((TextView) v.findViewById(android.R.id.text2)).setText(getInfo(rec));
		ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
		ImageView miniIcon = (ImageView) v.findViewById(R.id.fsbMiniIcon);
		// A recycled row may carry another record's preview or mini icon, so both are reset on
		// every call.
		icon.setImageResource(rec.isDirectory() ? R.drawable.fm_folder : R.drawable.fm_file);
		miniIcon.setVisibility(View.GONE);
		if(rec instanceof ExecutableFileRecord)
		{
			ExecutableFileRecord fr = (ExecutableFileRecord) rec;
			if(fr.needLoadExtendedInfo())
				ExtendedFileInfoLoader.getInstance().requestExtendedInfo(fr, _onInfoLoaded);
			if(fr._preview != null)
				icon.setImageDrawable(fr._preview);
			if(fr._miniIcon != null)
			{
				miniIcon.setImageDrawable(fr._miniIcon);
				miniIcon.setVisibility(View.VISIBLE);
			}
		}
		return v;
	}

	private final Runnable _onInfoLoaded = new Runnable()
	{
		@Override
		public void run()
		{
			notifyDataSetChanged();
		}
	};

	private String getInfo(IFSBrowserRecord rec)
	{
		Date d = rec.getModificationDate();
		String date = d == null ? "" : DateFormat.getDateFormat(getContext()).format(d) + " " +
				DateFormat.getTimeFormat(getContext()).format(d);
		// Files show size and date, folders only the date. The ".." row gets an empty line.
		return rec.isFile() ? Formatter.formatShortFileSize(getContext(), rec.getSize()) + "  " + date : date;
	}
}
