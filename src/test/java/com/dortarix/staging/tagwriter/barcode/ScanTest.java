/*
 * Exercises the barcode scan job: Scan starts CameraScanActivity for a result, and decode hands it
 * QR results as the camera's decoder would. The first test feeds a three-part set mixed with a
 * repeat, a wrong sid, a wrong version and text in another format. After each step it checks the
 * header and progress, then the raw_data of the result and how MainActivity takes it as a scanned
 * .bin file. The second test checks that Back asks before finishing while parts are held, and that
 * Cancel finishes at once when none are.
 */
package com.dortarix.staging.tagwriter.barcode;

import static com.dortarix.staging.tagwriter.JobSupport.button;
import static com.dortarix.staging.tagwriter.JobSupport.compress;
import static com.dortarix.staging.tagwriter.JobSupport.returnResult;
import static com.dortarix.staging.tagwriter.JobSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.dortarix.staging.tagwriter.MainActivity;
import com.dortarix.staging.tagwriter.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The scan job: Scan, then CameraScanActivity fed as the camera's decoder feeds it. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private MainActivity main;
    private Intent scanIntent;
    private CameraScanActivity scan;

    @Before
    public void openScanner() {
        // Gives ShadowMediaPlayer media info for any data source, so a MediaPlayer prepared by the
        // scanner finds info instead of failing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted up front so the scanner opens without asking for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        button(main, "Scan").performClick();
        // The started intent is kept both to build the scanner and to hand its result back to
        // main.
        scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        scan = Robolectric.buildActivity(CameraScanActivity.class, scanIntent).setup().get();
    }

    private void decode(String text) {
        // Only the text is set; no raw bytes or result points are needed by these tests.
        scan.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    private void assertHeader(int header, String progress) {
        assertEquals(scan.getString(header), text(scan, R.id.textView));
        assertEquals(progress, text(scan, R.id.textViewSub));
    }

    @Test
    public void threePartSetReachesMainActivityAsACheckedFile() throws Exception {
        String data = compress("staging payload scanned from three barcodes");
        // Split at fixed offsets; the joined data must come back in index order, not scan order.
        String[] parts = {data.substring(0, 10), data.substring(10, 20), data.substring(20)};

        // Index 1 arrives first; the header asks for the next barcode and progress counts the
        // parts held, 1 of 3.
        decode("1;42;1;3;5;6;43;" + parts[1]);
        assertHeader(R.string.scanner_scan_next, "1 / 3");
        // A repeated index changes nothing.
        decode("1;42;1;3;5;6;43;" + parts[1]);
        // sid 43 differs from the held 42, so it is rejected and the count stays 1 / 3.
        decode("1;43;0;3;5;6;43;x");
        assertHeader(R.string.scanner_scan_error_wrong_sid, "1 / 3");
        // Version 2 is rejected the same way.
        decode("2;42;0;3;5;6;43;x");
        assertHeader(R.string.scanner_scan_error_wrong_version, "1 / 3");
        // Text without seven leading numbers is a decode error; nothing held changes.
        decode("https://example.org/");
        decode("1;42;0;3;5;6;43;" + parts[0]);
        // With two of three parts held, the header asks for the last barcode.
        assertHeader(R.string.scanner_scan_last, "2 / 3");
        assertFalse(scan.isFinishing());

        decode("1;42;2;3;5;6;43;" + parts[2]);
        assertTrue(scan.isFinishing());
        // raw_data is one char made from dataLen plus 32, here 43 + 32 = 75, 'K', followed by the
        // parts joined in index order.
        assertEquals((char) (43 + 32) + data, shadowOf(scan).getResultIntent().getStringExtra("raw_data"));
        returnResult(main, scanIntent, scan);
        // MainActivity gives the scanned data a scanned_*.bin name and, since it checks out, shows
        // Write.
        assertTrue(text(main, R.id.textViewFilename).matches("scanned_.*\\.bin"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonWrite).getVisibility());
    }

    @Test
    public void cancelAsksOnlyWhilePartsAreHeld() {
        // One part of a two-part set leaves the set unfinished.
        decode("1;7;0;2;0;0;3;x");
        // Back while a part is held opens a confirmation dialog instead of finishing.
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(scan.isFinishing());
        // Confirming finishes the scanner with no result intent, so nothing reaches main.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scan.isFinishing());
        assertNull(shadowOf(scan).getResultIntent());

        // A fresh scanner holds no parts, so Cancel finishes it with no dialog.
        scan = Robolectric.buildActivity(CameraScanActivity.class, scanIntent).setup().get();
        button(scan, "Cancel").performClick();
        assertTrue(scan.isFinishing());
    }
}
