/*
 * Drives the write job under Robolectric. Each test starts from a valid payload file that was
 * opened through an ACTION_VIEW intent and loaded by a File click, with NFC switched on. Write
 * enters reader mode, and a StandInTag dispatched to the shadow adapter records what was written
 * to it. The tests check the single application/hsp record, the dialog texts for small, read-only,
 * non-NDEF and formatable tags, and the NFC-off path to wireless settings. They also check that a
 * tag held while a newly chosen file is still being checked gets the earlier payload, and gets
 * nothing once that file fails.
 */
package com.dortarix.staging.tagwriter;

import static com.dortarix.staging.tagwriter.JobSupport.button;
import static com.dortarix.staging.tagwriter.JobSupport.compress;
import static com.dortarix.staging.tagwriter.JobSupport.text;
import static com.dortarix.staging.tagwriter.JobSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import nfc.StandInTag;

/** The write job: Write, then a tag held to the phone, with a valid file chosen. */
@RunWith(RobolectricTestRunner.class)
public class WriteTest {
    /**
     * Kept from setup so each test can click Write and read the status views.
     */
    private MainActivity main;
    /**
     * The exact bytes the tag's record is expected to carry.
     */
    private byte[] payload;
    private ShadowNfcAdapter nfc;

    @Before
    public void chooseValidFile() throws Exception {
        // Runs AsyncTask background work inline; results posted back still wait on the main looper
        // until a test idles or steps it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Reports the NFC feature so the NFC adapter can be fetched and switched on at the end of
        // setup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Granted up front, so the File click below loads the file without a permission request in
        // between.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A valid payload is '*' followed by zlib bytes held as ISO-8859-1 chars; ISO-8859-1 turns
        // each char back into one byte, so payload equals the record bytes expected.
        String content = "*" + compress("staging payload for the tag");
        payload = content.getBytes(StandardCharsets.ISO_8859_1);
        Uri file = Uri.fromFile(write(new File(app.getCacheDir(), "payload.bin"), content));
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup().get();
        // The intent's Uri is loaded only when File is clicked, as FileTest also shows.
        button(main, "File").performClick();
        // Lets the posted check result mark the file as chosen, so Write is shown.
        ShadowLooper.idleMainLooper();
        // The shadow adapter lets the tests switch NFC on and off and dispatch tags as if they
        // were held to the phone.
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(main));
        nfc.setEnabled(true);
    }

    /** Clicks Write, holds the tag to the phone, and returns the dialog's message. */
    private String holdTag(StandInTag tag) {
        main.findViewById(R.id.buttonWrite).performClick();
        nfc.dispatchTagDiscovered(tag.tag);
        ShadowLooper.idleMainLooper();
        // After any handled tag, success or error, the adapter has left reader mode, so each call
        // clicks Write again first.
        assertFalse(nfc.isInReaderMode());
        // The outcome is read from the latest dialog: the done message or the error text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void writeStoresThePayloadAsOneHspRecord() {
        // Before any tag arrives, Write shows the hold-tag prompt and the progress bar and enters
        // reader mode.
        main.findViewById(R.id.buttonWrite).performClick();
        assertEquals(main.getString(R.string.write_hold_tag), text(main, R.id.textViewStatus));
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        assertTrue(nfc.isInReaderMode());

        // A writable NDEF tag of 1024 bytes has room for this payload.
        StandInTag tag = new StandInTag(TagTechnology.NDEF, 1024, true);
        assertEquals(main.getString(R.string.status_done_message), holdTag(tag));
        assertEquals(main.getString(R.string.status_done), text(main, R.id.textViewStatus));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        NdefRecord[] records = tag.message.getRecords();
        // One record, of MIME type application/hsp, whose payload matches the file's bytes
        // including the leading '*'.
        assertEquals(1, records.length);
        assertEquals("application/hsp", records[0].toMimeType());
        assertArrayEquals(payload, records[0].getPayload());
    }

    @Test
    public void errorsOfTheTagAndNfcOff() {
        // needed is the length of the whole encoded NdefMessage with one MIME record around the
        // payload; the error reports it against 10, the size the tag was given.
        int needed = new NdefMessage(NdefRecord.createMime("application/hsp", payload)).toByteArray().length;
        assertEquals("not enough space. (" + needed + " needed, 10 usable)",
                holdTag(new StandInTag(TagTechnology.NDEF, 10, true)));
        assertEquals(main.getString(R.string.status_error), text(main, R.id.textViewStatus));
        // writable false gives the tag a read-only card state.
        assertEquals("not writeable", holdTag(new StandInTag(TagTechnology.NDEF, 1024, false)));
        // A tag that offers only NFC-A, with neither NDEF nor NDEF-formatable, cannot be written.
        assertEquals("NDEF not supported", holdTag(new StandInTag(TagTechnology.NFC_A, 0, false)));

        // A formatable tag is formatted and then written: StandInTag's formatNdef makes it NDEF,
        // so the write lands in message.
        StandInTag formatable = new StandInTag(TagTechnology.NDEF_FORMATABLE, 0, false);
        assertEquals(main.getString(R.string.status_done_message), holdTag(formatable));
        assertArrayEquals(payload, formatable.message.getRecords()[0].getPayload());

        // With NFC off, Write shows a toast and opens the wireless settings screen.
        nfc.setEnabled(false);
        main.findViewById(R.id.buttonWrite).performClick();
        assertEquals("Please activate NFC and press Back to return to the application!", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aTagGetsNoFileThatIsBeingCheckedOrFailed() throws Exception {
        // Write is clicked first, so reader mode is on before the new file's result comes back.
        main.findViewById(R.id.buttonWrite).performClick();
        ShadowLooper.idleMainLooper();
        Uri bad = Uri.fromFile(write(new File(main.getCacheDir(), "bad.bin"), "*not zlib"));
        // bad.bin is checked; the result waits on the main looper.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), MainActivity.RESULT_OK, new Intent().setData(bad));
        // The tag arrives before the check result for bad.bin has run, and still receives the
        // earlier valid payload rather than bad.bin.
        StandInTag tag = new StandInTag(TagTechnology.NDEF, 1024, true);
        nfc.dispatchTagDiscovered(tag.tag);
        assertArrayEquals(payload, tag.message.getRecords()[0].getPayload());

        // Runs only the posted check result, after which bad.bin is shown as invalid.
        shadowOf(main.getMainLooper()).runOneTask();
        assertEquals(main.getString(R.string.file_invalid), text(main, R.id.textViewFilename));
        // Cleared so that any further write would show up.
        tag.message = null;
        nfc.dispatchTagDiscovered(tag.tag);
        ShadowLooper.idleMainLooper();
        // With the chosen file failed, the tag gets nothing written.
        assertNull(tag.message);
    }
}
