/*
 * Checks that the package's launch intent resolves to MainActivity and that, freshly started,
 * MainActivity shows only the File and Scan buttons while Write, the progress bar and the status
 * text stay gone.
 */
package com.dortarix.staging.tagwriter;

import static com.dortarix.staging.tagwriter.JobSupport.button;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityWithOnlyFileAndScanShowing() {
        // The intent comes from the package manager, as a launcher would get it, so the manifest's
        // launcher entry is tested and not a hand-built intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dortarix.staging.tagwriter");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so the checks below see the
        // views as they are after the first resume.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, button(main, "File").getVisibility());
        assertEquals(View.VISIBLE, button(main, "Scan").getVisibility());
        // Write stays gone here because no file has been chosen or scanned yet.
        assertEquals(View.GONE, main.findViewById(R.id.buttonWrite).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textViewStatus).getVisibility());
    }
}
