// Stand-in for the screen of the third-party directory picker library
// (com.macao.directorypicker), which no package registry serves: a small folder browser over
// external storage. Tap a folder to enter it, "Up" goes to the parent, "New folder" makes a
// folder in the current one, "Select" returns RESULT_OK with the current folder's absolute path
// in the extra String.valueOf(directoryPickerConfig.GET_DIRECTORY_FROM_RESULTS). Back returns
// RESULT_CANCELED with no data.
package com.macao.directorypicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class directoryPicker extends Activity {
    private static final int REQUEST_READ_STORAGE = 1;
    private static final String STATE_DIRECTORY = "directory";

    private final ArrayList<String> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private Button upButton;
    private File root;
    private File current;
    private String newDirectoryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose folder");
        root = Environment.getExternalStorageDirectory();
        current = root;
        if (savedInstanceState != null) {
            current = new File(savedInstanceState.getString(STATE_DIRECTORY));
        }
        newDirectoryName = getIntent().getStringExtra(
                String.valueOf(directoryPickerConfig.CREATE_NEW_DIRECTORY_WITH_THIS_NAME));

        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        pathView = new TextView(this);
        pathView.setPadding(padding, padding, padding, padding);
        layout.addView(pathView);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        upButton = new Button(this);
        upButton.setText("Up");
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current = current.getParentFile();
                showFolder();
            }
        });
        Button newFolderButton = new Button(this);
        newFolderButton.setText("New folder");
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNewFolder();
            }
        });
        Button selectButton = new Button(this);
        selectButton.setText("Select");
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(String.valueOf(directoryPickerConfig.GET_DIRECTORY_FROM_RESULTS),
                        current.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        buttons.addView(upButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(newFolderButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(selectButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, folders);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                current = new File(current, folders.get(position));
                showFolder();
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(layout);
        showFolder();

        if (getIntent().getBooleanExtra(String.valueOf(directoryPickerConfig.ALLOW_READ_EXTERNAL_STORAGE), false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_STORAGE) {
            showFolder();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DIRECTORY, current.getAbsolutePath());
    }

    /** Lists the folders inside current, hidden ones left out, sorted by name. */
    private void showFolder() {
        pathView.setText(current.getAbsolutePath());
        upButton.setEnabled(!current.equals(root));
        folders.clear();
        File[] files = current.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    folders.add(file.getName());
                }
            }
        }
        Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
        adapter.notifyDataSetChanged();
    }

    /** Asks for a name and makes that folder inside current, then opens it. */
    private void askNewFolder() {
        final EditText nameField = new EditText(this);
        nameField.setSingleLine(true);
        if (newDirectoryName != null) {
            nameField.setText(newDirectoryName);
        }
        new AlertDialog.Builder(this)
                .setTitle("New folder")
                .setView(nameField)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameField.getText().toString().trim();
                        File folder = new File(current, name);
                        if (name.isEmpty() || !folder.mkdir()) {
                            Toast.makeText(directoryPicker.this, "Could not create the folder", Toast.LENGTH_SHORT).show();
                        } else {
                            current = folder;
                            showFolder();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
