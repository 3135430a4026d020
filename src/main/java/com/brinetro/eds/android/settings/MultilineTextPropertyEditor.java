package com.brinetro.eds.android.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.brinetro.eds.android.dialogs.MultilineEditTextDialog;
import com.galronix.cybersafe.mobile.R;

/**
 * A text of several lines, shown in the row and edited in a MultilineEditTextDialog.
 */
public abstract class MultilineTextPropertyEditor extends PropertyEditorBase
{
	public MultilineTextPropertyEditor(Host host, int titleResId, int descResId)
	{
		super(host, R.layout.property_multiline_text_editor, titleResId, descResId);
	}

	/**
	 * Takes the text edited in the dialog.
	 */
	public void setValue(String text)
	{
		// _text, not the view, is what is saved and kept.
		_text = text;
		_textView.setText(text);
	}

	@Override
	public void load()
	{
		setValue(loadText());
	}

	@Override
	public void save() throws Exception
	{
		saveText(_text);
	}

	@Override
	public void save(Bundle b)
	{
		// Keeps text edited but not yet saved when the host is re-created.
		b.putString(getBundleKey(), _text);
	}

	@Override
	public void load(Bundle b)
	{
		if(b.containsKey(getBundleKey()))
			setValue(b.getString(getBundleKey()));
		else
			load();
	}

	protected abstract String loadText();
	protected abstract void saveText(String text) throws Exception;

	@Override
	protected View createView()
	{
		View v = super.createView();
		_textView = (TextView)v.findViewById(android.R.id.text1);
		v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The host context must be a FragmentActivity. The dialog gets this editor's id,
				// the current text and the title.
				MultilineEditTextDialog.showDialog(
						((FragmentActivity)getHost().getContext()).getSupportFragmentManager(),
						_propertyId,
						_text,
						getTitleResId());
			}
		});
		return v;
	}

	private String _text;
	private TextView _textView;
}
