/*
 * Replacement for the NoNonsense file picker's FilePickerActivity (com.nononsenseapps:filepicker),
 * which runs only on the Android support library that no registry here serves. It does the one
 * thing the app asks for: starting at EXTRA_START_PATH, a click opens a folder, and a click on a
 * file returns it as the result's data Uri. The other extras are accepted and not read.
 */
package com.nononsenseapps.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerActivity extends ListActivity {
    public static final String EXTRA_START_PATH = "filepicker.START_PATH";
    public static final String EXTRA_MODE = "filepicker.MODE";
    public static final String EXTRA_ALLOW_MULTIPLE = "filepicker.ALLOW_MULTIPLE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "filepicker.ALLOW_CREATE_DIR";
    public static final String EXTRA_SINGLE_CLICK = "filepicker.SINGLE_CLICK";
    public static final int MODE_FILE = 0;

    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFolder(new File(getIntent().getStringExtra(EXTRA_START_PATH)));
    }

    /** Whether a file or folder is listed; all are, unless a subclass says otherwise. */
    protected boolean isItemVisible(File file) {
        return true;
    }

    private void showFolder(File folder) {
        setTitle(folder.getPath());
        files.clear();
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (isItemVisible(entry)) {
                    files.add(entry);
                }
            }
        }
        Collections.sort(files);

        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            showFolder(file);
        }
        else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
