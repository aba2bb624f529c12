/*
 * Covers choosing a payload file. File asks for the storage permission; once it is granted, with
 * no file in the intent, File starts BinPickerActivity, which lists folders and .bin files and
 * returns the file clicked. When the starting ACTION_VIEW intent carries a file or content Uri,
 * File loads that instead. The chosen file's name then shows in the filename view, and Write
 * appears only when its content checks out. Setup writes one valid payload, one .txt file and one
 * invalid .bin under external storage.
 */
package com.dortarix.staging.tagwriter.filepicker;

import static com.dortarix.staging.tagwriter.JobSupport.button;
import static com.dortarix.staging.tagwriter.JobSupport.compress;
import static com.dortarix.staging.tagwriter.JobSupport.returnResult;
import static com.dortarix.staging.tagwriter.JobSupport.text;
import static com.dortarix.staging.tagwriter.JobSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;

import com.dortarix.staging.tagwriter.MainActivity;
import com.dortarix.staging.tagwriter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The file job: File opens the picker; another app opens a file with Tagwriter. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private File storage;
    private File valid;

    @Before
    public void makeFiles() throws Exception {
        // AsyncTask work runs inline, so only the posted result needs the main looper idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        storage = Environment.getExternalStorageDirectory();
        // good.bin is '*' plus zlib data, the form that checks out; the two other files are not.
        valid = write(new File(storage, "payloads/good.bin"), "*" + compress("staging payload"));
        // Sits beside good.bin so the picker test shows that it is not listed.
        write(new File(storage, "payloads/notes.txt"), "not a payload");
        // At the top of storage, so the picker's first screen holds a file as well as a folder.
        write(new File(storage, "bad.bin"), "not a payload");
    }

    private MainActivity start(Uri data) {
        // A null data Uri gives a VIEW intent with no file, so File goes to the picker.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, data)).setup().get();
    }

    /** Clicks File and answers the request for the storage permission. */
    private static void clickFileAndAnswer(MainActivity main, int answer) {
        button(main, "File").performClick();
        // Robolectric records the request without showing a dialog; the test reads the request
        // code and permission from it.
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application makes later permission checks agree with the
            // answer delivered below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // Delivers the answer as the system would, with one result per requested permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
    }

    private static String listed(BinPickerActivity picker) {
        // Items are display names in sorted order, with '/' after folders; each is followed by one
        // space.
        ListAdapter adapter = picker.getListAdapter();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.append(adapter.getItem(i)).append(' ');
        }
        return items.toString();
    }

    private static void assertChosen(MainActivity main, String name, int write) {
        // Lets the posted check result update the views before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals(name, text(main, R.id.textViewFilename));
        assertEquals(write, main.findViewById(R.id.buttonWrite).getVisibility());
    }

    @Test
    public void pickingABinFileShowsItsNameAndWrite() {
        MainActivity main = start(null);
        clickFileAndAnswer(main, PackageManager.PERMISSION_GRANTED);

        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        BinPickerActivity picker = Robolectric.buildActivity(BinPickerActivity.class, pick).setup().get();
        // 'bad.bin' sorts before 'payloads/', and notes.txt never appears because
        // BinPickerActivity lists only folders and .bin files.
        assertEquals("bad.bin payloads/ ", listed(picker));
        // Item 1 is the payloads folder; clicking it relists the picker with that folder's
        // contents.
        shadowOf(picker.getListView()).performItemClick(1);
        assertEquals("good.bin ", listed(picker));
        // Clicking a file sets it as the result's data Uri and finishes the picker.
        shadowOf(picker.getListView()).performItemClick(0);
        assertTrue(picker.isFinishing());

        // Hands the picked Uri back to main as the result of its pick intent.
        returnResult(main, pick, picker);
        assertChosen(main, "good.bin", View.VISIBLE);
    }

    @Test
    public void openingAFileFromAnotherAppShowsItOnFile() {
        // The manifest lets MainActivity open a viewed octet-stream file, so other apps can send
        // payloads to it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(valid), "application/octet-stream");
        ResolveInfo opener = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), opener.activityInfo.name);

        MainActivity main = start(Uri.fromFile(valid));
        // Granted before the click, so File takes the intent's file with no permission request
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        button(main, "File").performClick();
        assertChosen(main, "good.bin", View.VISIBLE);
    }

    @Test
    public void deniedPermissionInvalidFileAndUnresolvedUri() {
        // Denying leaves only a toast; no file is chosen.
        clickFileAndAnswer(start(null), PackageManager.PERMISSION_DENIED);
        assertEquals("You need to click allow to continue", ShadowToast.getTextOfLatestToast());

        MainActivity main = start(Uri.fromFile(new File(storage, "bad.bin")));
        clickFileAndAnswer(main, PackageManager.PERMISSION_GRANTED);
        // The file's name is replaced by the invalid text and Write stays gone.
        assertChosen(main, main.getString(R.string.file_invalid), View.GONE);

        // No cursor is set for this content Uri, so no path is found and File shows an error
        // toast.
        button(start(Uri.parse("content://nowhere/1")), "File").performClick();
        assertEquals("Error while opening file! Please select the file manually", ShadowToast.getTextOfLatestToast());

        // A content Uri stands for the path that its provider reports in MediaStore's _data column.
        Uri content = Uri.parse("content://com.example.files/7");
        main = start(content);
        // The shadow resolver returns this cursor for the Uri; only what getPathFromURI uses is
        // given.
        shadowOf(main.getContentResolver()).setCursor(content, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndex(String column) {
                // DATA is column 0 and any other name is missing, so getPathFromURI finds the
                // column.
                return MediaStore.MediaColumns.DATA.equals(column) ? 0 : -1;
            }

            public String getString(int column) {
                // The value is the path of the valid file, so the content Uri resolves to
                // good.bin.
                return valid.getPath();
            }

            // Called by the try-with-resources in getPathFromURI; there is nothing to release.
            public void close() {
            }
        });
        button(main, "File").performClick();
        assertChosen(main, "good.bin", View.VISIBLE);
    }
}
