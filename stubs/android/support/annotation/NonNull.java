/*
 * Replacement for the Android support library's NonNull annotation, which no registry here serves.
 */
package android.support.annotation;

public @interface NonNull {
}
