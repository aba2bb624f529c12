package com.dortarix.staging.tagwriter.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ConvertUriToFilePath {

    /**
     * Returns the file path of a file Uri, or the path that a content Uri's provider reports in
     * MediaStore's _data column; null for anything else.
     */
    public static String getPathFromURI(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // try-with-resources skips close on a null cursor, so a query that returns null falls
            // through to null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // The index is -1 when the provider has no _data column.
                    if (column >= 0) {
                        return cursor.getString(column);
                    }
                }
            }
        }
        return null;
    }
}
