/*
 * Asks for a new name for one file in the container browser. showDialog stores the current name in
 * the arguments, and onCreateView puts it in the edit field. The confirm button passes the old and
 * new names to the ContainerBrowserFragment found by tag. The cancel button writes nothing.
 */
package com.brinetro.eds.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.fragments.ContainerBrowserFragment;

public class RenameFileDialog extends DialogFragment
{
    private final static String CUR_FN_PARAM = "filename";

    public static void showDialog(FragmentManager fm, String filename)
    {
        DialogFragment newFragment = new RenameFileDialog();
        Bundle b = new Bundle();
        b.putString(CUR_FN_PARAM, filename);
        newFragment.setArguments(b);
        newFragment.show(fm, "RenameFileDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.rename_file_dialog, container);
        final EditText editText = (EditText)v.findViewById(android.R.id.edit);
        // The field starts with the current name, so the user edits it rather than typing it from
        // scratch.
        editText.setText(getArguments().getString(CUR_FN_PARAM));

        v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getDialog().cancel();
            }
        });
        v.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The text is passed exactly as typed; empty or unchanged names are not filtered
                // here.
                renameFile(editText.getText().toString());
                dismiss();
            }
        });
        return v;
    }

    private void renameFile(String newName)
    {
        // If no fragment is registered under that tag, the rename is dropped without notice. The
        // old name comes from the arguments, not from the field.
        ContainerBrowserFragment frag =
                (ContainerBrowserFragment)
                        getFragmentManager().findFragmentByTag("ContainerBrowserFragment");
        if(frag != null)
        {
            String prevName = getArguments().getString(CUR_FN_PARAM);
            frag.renameFile(prevName, newName);
        }
    }
}
