package com.dortarix.staging.tagwriter.filepicker;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;

/**
 * File picker that lists only folders and .bin payload files.
 */
public class BinPickerActivity extends FilePickerActivity {

    @Override
    protected boolean isItemVisible(File file) {
        // Folders stay listed so they can be opened; the match is case-sensitive, so .BIN is
        // hidden.
        return file.isDirectory() || file.getName().endsWith(".bin");
    }
}
