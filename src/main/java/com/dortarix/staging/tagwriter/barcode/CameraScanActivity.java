/*
 * Runs the camera scanner over a series of barcodes and returns the assembled payload to the
 * caller. Each decoded code goes to BarcodeCollector, which calls back onBarcode for progress,
 * onWrongSid or onWrongVersion for a code that does not fit, and onComplete once the set is done.
 * onComplete stops the camera and finishes with RESULT_OK, putting the last code under "data" and
 * a length-prefixed payload under "raw_data". Back and Cancel ask for confirmation only when some
 * codes are already collected.
 */
package com.dortarix.staging.tagwriter.barcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.dortarix.staging.tagwriter.R;
import com.dortarix.staging.tagwriter.helper.BarcodeCollector;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class CameraScanActivity extends AppCompatActivity implements BarcodeCallback, BarcodeCollector.Callback {
    private DecoratedBarcodeView barcodeView;
    private TextView textHeader;
    private TextView textSubHeader;
    private BeepManager beepManager;
    private BarcodeCollector barcodeCollector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_camera);

        // Keeps the screen on while the user scans several codes in a row.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textHeader = findViewById(R.id.textView);
        textSubHeader = findViewById(R.id.textViewSub);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        // Continuous decoding keeps delivering every recognised code to barcodeResult instead of
        // stopping after the first.
        barcodeView.decodeContinuous(this);

        beepManager = new BeepManager(this);

        // The collector reports its progress and errors back to this activity through the Callback
        // methods.
        barcodeCollector = new BarcodeCollector(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only while the activity is in the foreground and is released again in
        // onPause.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        String content = result.getText();

        Log.i("Barcode", "barcodeResult: " + result.getBarcodeFormat().name() + " - " + content);
        barcodeCollector.handleBarcode(content);
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        // Passes each candidate point to the viewfinder so it can draw it.
        for (ResultPoint point : resultPoints) {
            barcodeView.getViewFinder().addPossibleResultPoint(point);
        }
    }

    @Override
    public void onBarcode(int sid, int current, int total) {
        beepManager.playBeepSound();
        textHeader.setText(R.string.scanner_scan_next);
        textSubHeader.setText(getString(R.string.scanner_progress, current, total));
        // The header switches to the last-code prompt one step before the end, for example at
        // current 2 when total is 3; a set of one code keeps the scan-next prompt.
        if (total > 1 && current == total - 1)
            textHeader.setText(R.string.scanner_scan_last);
    }

    @Override
    public void onComplete(int easyCode, int easyMode, String lastBarcode, int dataLen, String compressed) {
        Log.i("Barcode", "barcodeResult: last code - " + lastBarcode);

        // The camera is stopped and hidden before the result is returned, so no further codes
        // reach the collector.
        barcodeView.pauseAndWait();
        barcodeView.setVisibility(View.GONE);

        // The length is stored in a single char offset by 32, so a dataLen of 10 becomes char 42;
        // CheckFileTask skips this first char before inflating the rest.
        String data = (char)(dataLen + 32) + compressed;

        Intent output = new Intent();
        output.putExtra("data", lastBarcode);
        output.putExtra("raw_data", data);

        setResult(RESULT_OK, output);
        finish();
    }

    @Override
    public void onWrongSid(int sid, int version) {
        textHeader.setText(R.string.scanner_scan_error_wrong_sid);
    }

    @Override
    public void onWrongVersion(int sid, int version) {
        textHeader.setText(R.string.scanner_scan_error_wrong_version);
    }

    /**
     * Decode errors are ignored and continuous scanning goes on.
     */
    @Override
    public void onDecodeError() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the cancel check so collected codes are not dropped without
        // confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCancelClick(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onCancelClick(View view) {
        // With no codes collected the activity closes at once; otherwise it closes only if the
        // user confirms, and in both cases no result is set.
        if (barcodeCollector.hasData()) {
            new AlertDialog.Builder(this).setTitle("Cancel")
                    .setMessage("Are you sure you want to cancel the current scan?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CameraScanActivity.this.finish();
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
        else
            finish();
    }
}
