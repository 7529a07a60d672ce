/*
 * Shows a rename dialog for one file whose path comes in the fragment arguments under "filePath",
 * so the dialog must be made through newInstance. The name is split into an editable base and a
 * kept extension. OK joins them again, refuses an empty or taken name, renames the file and then
 * calls back the host activity.
 */
package com.evlavio.tech;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Renames a file in its own folder. The edit field shows the name without its extension, and
 * the extension is put back on the new name. After a rename the activity's renameFromDialog runs.
 */
public class dialog_rename extends DialogFragment {

    public interface OnCompleteListener {
        void renameFromDialog();
    }

    /**
     * Keeps the path in the arguments Bundle rather than in a field, so it is still there when the
     * system recreates the fragment.
     */
    static dialog_rename newInstance(String filePath) {
        dialog_rename fragment = new dialog_rename();
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rename, container, false);
        // The fragment must be shown as a dialog, because getDialog() is null when it is added as
        // a plain fragment.
        getDialog().setTitle(getResources().getString(R.string.rename_title));

        final File file = new File(getArguments().getString("filePath"));
        String name = file.getName();
        // "clip.mp4" gives "clip" and ".mp4"; a name without a dot keeps no extension.
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole: ".nomedia" has dot 0, so the
        // extension is "" and the field shows ".nomedia".
        final String extension = dot > 0 ? name.substring(dot) : "";
        final EditText edit = (EditText) view.findViewById(R.id.rename_name);
        edit.setText(dot > 0 ? name.substring(0, dot) : name);

        Button ok = (Button) view.findViewById(R.id.rename_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so input of only spaces counts as empty.
                String newName = edit.getText().toString().trim();
                if (newName.isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter a file name.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stays in the original folder: "clip.mp4" renamed to "holiday" becomes
                // "holiday.mp4".
                File target = new File(file.getParentFile(), newName + extension);
                // The exists() check refuses a taken name even where renameTo would replace the
                // file, and a refusal or a false renameTo shows the toast. On success the activity
                // is cast to OnCompleteListener, so it must implement it.
                if (!target.exists() && file.renameTo(target)) {
                    ((OnCompleteListener) getActivity()).renameFromDialog();
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), "Sorry we can't rename file. try other name!", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.rename_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
