/*
 * Replacement for the Android support library's ActivityCompat, which no registry here serves:
 * hands on to the Activity's own method.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The support library also answers requests below API 23; this needs API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
