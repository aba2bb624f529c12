package com.dortarix.staging.tagwriter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

/** What the job tests share. */
public class JobSupport {

    /** zlib bytes of text, as ISO-8859-1 chars. */
    public static String compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // ISO-8859-1 maps each byte to one char and back, so the zlib bytes survive the round
        // trip.
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A file of content in UTF-8, as MainActivity writes and reads payload files. */
    public static File write(File file, String content) throws IOException {
        // The result of mkdirs is not checked, so a folder that already exists is fine.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The first view whose text holds label. */
    public static View button(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        // This throws IndexOutOfBoundsException when no view shows the label.
        return views.get(0);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the result of child, started by parent with intent, back to parent and idles. */
    public static void returnResult(Activity parent, Intent intent, Activity child) {
        // The code and intent are read from the child, which set them before finishing.
        shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // This runs what the result posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
