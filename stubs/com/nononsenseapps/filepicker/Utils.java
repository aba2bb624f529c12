/*
 * Replacement for the NoNonsense file picker's Utils (com.nononsenseapps:filepicker), which runs
 * only on the Android support library that no registry here serves.
 */
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.io.File;

public class Utils {
    /** The File of a file Uri that FilePickerActivity returns. */
    public static File getFileForUri(Uri uri) {
        return new File(uri.getPath());
    }
}
