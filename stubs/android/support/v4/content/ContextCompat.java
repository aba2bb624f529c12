/*
 * Replacement for the Android support library's ContextCompat, which no registry here serves:
 * hands on to the Context's own method.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
