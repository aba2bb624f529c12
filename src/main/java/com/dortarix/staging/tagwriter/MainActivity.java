/*
 * Lets the user load a payload file, either from the file picker, from scanned barcodes or from
 * the URI the activity was started with, checks it, and writes its text to an NFC-A tag. Every
 * route ends in CheckFileTask, which stores the file in binFile and shows the Write button only
 * when the check passes. Pressing Write puts the NFC adapter in reader mode, and each discovered
 * tag starts a WriteTagTask. That task reads binFile back as UTF-8, hands the text to
 * NfcWriter.writeData, reports the outcome in a dialog and then leaves reader mode.
 */
package com.dortarix.staging.tagwriter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarix.staging.tagwriter.barcode.CameraScanActivity;
import com.dortarix.staging.tagwriter.filepicker.BinPickerActivity;
import com.dortarix.staging.tagwriter.helper.ConvertUriToFilePath;
import com.dortarix.staging.tagwriter.helper.NfcWriter;
import com.nononsenseapps.filepicker.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "Tagwriter";

    /**
     * Request codes that onActivityResult branches on to tell the picker, scanner and NFC results
     * apart.
     */
    private static final int INTENT_NFC = 2;
    private static final int INTENT_BARCODE = 3;
    private static final int INTENT_PICK_FILE = 5;

    /**
     * Permission request codes that onRequestPermissionsResult matches to replay the click that
     * asked for the permission.
     */
    private static final int INTENT_PERMISSON_CAMERA  = 11;
    private static final int INTENT_PERMISSON_STORAGE = 10;

    private TextView textFilename;
    private TextView textStatus;
    private Button buttonWrite;
    private ProgressBar progressBar;
    private NfcAdapter nfcAdapter;

    /**
     * Written on the UI thread in CheckFileTask.onPostExecute and read in the reader-mode
     * callback, so it is volatile to make the latest value visible across threads; null means no
     * valid file is loaded.
     */
    private volatile File binFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textFilename = findViewById(R.id.textViewFilename);
        textStatus = findViewById(R.id.textViewStatus);
        buttonWrite = findViewById(R.id.buttonWrite);
        progressBar = findViewById(R.id.progressBar);

        // The controls stay hidden until a valid file is loaded and a write is started.
        buttonWrite.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        textStatus.setVisibility(View.GONE);
    }


    /**
     * Runs only when the launching intent carries a data URI, which it turns into a path and
     * checks like a picked file; if no path can be derived, the user is told to pick the file by
     * hand.
     */
    private void checkIntent() {
        if (getIntent().getData() != null) {
            String path = ConvertUriToFilePath.getPathFromURI(this, getIntent().getData());

            if (path != null) {
                new CheckFileTask().execute(new File(path));
            }
            else {
                Toast.makeText(this, "Error while opening file! Please select the file manually", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only if the permission is already held; otherwise it requests it and returns
     * false, and the caller stops until onRequestPermissionsResult replays it. Each successful
     * check also reprocesses the launch intent, so a file passed in the intent is checked again
     * whenever a guarded button is pressed.
     */
    private boolean checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }
        else {
            Log.i(TAG, "checkPermission: ready!");
            checkIntent();
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Each request asks for a single permission, so only the first result is checked; on grant
        // the original click handler runs again and now passes checkPermission. An empty result
        // array counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case INTENT_PERMISSON_CAMERA:
                    onCameraClick(null);
                    break;
                case INTENT_PERMISSON_STORAGE:
                    onFileClick(null);
                    break;
            }
        }
        else {
            Toast.makeText(this, "You need to click allow to continue", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Storage permission is needed before the picker can browse from the external storage root.
     */
    public void onFileClick(View v) {
        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, INTENT_PERMISSON_STORAGE))
            return;

        Intent i = new Intent(this, BinPickerActivity.class);

        // Configures the picker to return one existing file on a single tap, with folder creation
        // turned off.
        i.putExtra(BinPickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(BinPickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        i.putExtra(BinPickerActivity.EXTRA_MODE, BinPickerActivity.MODE_FILE);
        i.putExtra(BinPickerActivity.EXTRA_SINGLE_CLICK, true);
        i.putExtra(BinPickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

        startActivityForResult(i, INTENT_PICK_FILE);
    }

    public void onCameraClick(View v) {
        if (!checkPermission(Manifest.permission.CAMERA, INTENT_PERMISSON_CAMERA))
            return;

        Intent i = new Intent(this, CameraScanActivity.class);
        startActivityForResult(i, INTENT_BARCODE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == INTENT_PICK_FILE && resultCode == Activity.RESULT_OK) {
            // The picker is set up to return a single file
            if (data == null || data.getData() == null) {
                return;
            }

            // Converts the picker's returned URI back to a File for the check task.
            File file = Utils.getFileForUri(data.getData());
            Log.i(TAG, "file: " + file);

            new CheckFileTask().execute(file);
        }
        else if (requestCode == INTENT_NFC) {
            // Only logs the NFC state; nothing else changes on this result.
            Log.i(TAG, "onActivityResult: " + nfcAdapter.isEnabled());
        }
        else if (requestCode == INTENT_BARCODE && resultCode == Activity.RESULT_OK) {
            // raw_data is the length character followed by the compressed text, as built in
            // CameraScanActivity.onComplete.
            String rawData = data.getStringExtra("raw_data");

            try {
                // The scanned text is saved to a new file in the cache directory so it goes
                // through the same check and write path as a picked file.
                File tempFile = File.createTempFile("scanned_", ".bin", getCacheDir());
                Log.i(TAG, "onActivityResult for barcode will write to " + tempFile);

                OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(tempFile));
                out.write(rawData);
                out.close();

                // The temp file is checked only if it was written without an IOException; on
                // failure the user sees a toast instead.
                new CheckFileTask().execute(tempFile);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Error while saving the scanned data!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Validates a payload file in the background. A file is valid when everything after its first
     * character inflates without error. binFile is set only once the check passes and cleared if
     * it fails, so Write only ever sees a file that passed.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckFileTask extends AsyncTask<File, Void, Boolean> {
        /**
         * Kept from doInBackground so onPostExecute knows which file the result belongs to.
         */
        private File file;

        @Override
        protected Boolean doInBackground(File... files) {
            // Only the first file passed to execute is checked.
            file = files[0];

            // Any exception marks the file invalid, including an empty file, where substring(1)
            // throws, and data that is not a valid deflate stream.
            try {
                String rawData = readFile(file);
                // The first character holds the length; the rest must inflate cleanly
                decompress(rawData.substring(1), "ISO-8859-1");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            super.onPostExecute(valid);

            if (valid) {
                binFile = file;
                textFilename.setText(binFile.getName());
                buttonWrite.setVisibility(View.VISIBLE);
            }
            else {
                textFilename.setText(R.string.file_invalid);
                buttonWrite.setVisibility(View.GONE);
                binFile = null;
            }
        }

        /**
         * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string becomes the
         * same bytes it was built from before they are inflated.
         */
        public String decompress(String input, String encoding) throws IOException {
            Log.i("Barcode", "decompress " + input + " with " + encoding);
            return decompress(input.getBytes(encoding));
        }

        /**
         * Inflates the bytes in 5-byte reads and joins the output into a string; the check only
         * needs this to finish without throwing.
         */
        public String decompress(byte[] input) throws IOException
        {
            ByteArrayInputStream in  = new ByteArrayInputStream(input);
            try (InflaterInputStream iis = new InflaterInputStream(in)) {
                StringBuilder sb = new StringBuilder();
                byte[] b = new byte[5];

                int len = 0;
                while ((len = iis.read(b)) != -1) {
                    // copyOf trims each read to its actual length, so 12 inflated bytes arrive as
                    // 5, 5 and 2 and no leftover bytes from the previous read are appended.
                    sb.append(new String(Arrays.copyOf(b, len)));
                }

                return sb.toString();
            }
        }

    }

    /**
     * Writes a file's text to one discovered tag off the UI thread, shows progress in the status
     * text and the outcome in a dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class WriteTagTask extends AsyncTask<File, String, Boolean> {
        /**
         * Holds the exception from the background write so the error dialog can show its message.
         */
        private Exception ex;
        private Tag tag;

        WriteTagTask(Tag tag) {
            this.tag = tag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(File... files) {
            File file = files[0];

            try {
                // publishProgress hands the message to onProgressUpdate on the UI thread.
                publishProgress(getString(R.string.write_writing));

                String data = readFile(file);

                // The writer's boolean result is returned as-is; a read or write exception falls
                // through to false with ex set.
                return NfcWriter.writeData(tag, data);
            } catch (IOException | NfcWriter.WriteTagException e) {
                e.printStackTrace();
                ex = e;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean isOk) {
            super.onPostExecute(isOk);

            progressBar.setVisibility(View.GONE);

            if (isOk) {
                textStatus.setText(R.string.status_done);

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.status_done)
                        .setMessage(R.string.status_done_message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            else {
                textStatus.setText(R.string.status_error);

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.status_error)
                        .setMessage(ex.getMessage())
                        .setPositiveButton(android.R.string.ok, null).show();
            }

            // Reader mode is turned off after either outcome, so writing another tag needs another
            // press of Write.
            nfcAdapter.disableReaderMode(MainActivity.this);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            textStatus.setText(values[0]);
        }
    }

    /**
     * With NFC off, the user is sent to the wireless settings and reader mode is not started; the
     * button has to be pressed again afterwards.
     */
    public void onWriteClick(View v) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (!nfcAdapter.isEnabled()) {
            Toast.makeText(getApplicationContext(), "Please activate NFC and press Back to return to the application!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
        else {
            textStatus.setText(R.string.write_hold_tag);
            progressBar.setVisibility(View.VISIBLE);
            textStatus.setVisibility(View.VISIBLE);

            // Reader mode sends tags to this callback instead of dispatching them as intents.
            // Each NFC-A tag discovered while it is on and a file is valid starts a write task.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                // Only NFC-A tags are reported, and no reader-mode extras are passed. binFile is
                // read once into a local so the null check and the task use the same file even if
                // a later check clears the field.
                @Override
                public void onTagDiscovered(Tag tag) {
                    File file = binFile;
                    if (file != null)
                        new WriteTagTask(tag).execute(file);
                }
            }, NfcAdapter.FLAG_READER_NFC_A, null);

        }
    }

    /**
     * Reads the whole file as UTF-8 text in 5-char reads, trimming each read to its count.
     * try-with-resources closes the stream even when a read fails.
     */
    private String readFile(File fileName) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(fileName), "UTF-8")) {
            StringBuilder out = new StringBuilder();
            char[] b = new char[5];

            int len = 0;
            while ((len = in.read(b)) != -1) {
                out.append(new String(Arrays.copyOf(b, len)));
            }

            return out.toString();
        }
    }
}
