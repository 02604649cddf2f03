/*
 * Drives the add and edit server screen through saving, its refusals and its QR path. Each test
 * builds the screen with start, fills the name and URL fields with fill, calls saveNewServer, then
 * runs runBackground so the check against the server completes. Only then does it assert on the
 * toast, on isFinishing and on the stored list. The QR tests go through the camera permission
 * request and through QrReaderActivity, whose result is passed back by hand with receiveResult.
 */
package com.obtatec.cloudqueuemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class AddEditServerActivityTest extends AppTest {

    /**
     * The camera info kept by ShadowCamera is static, so it is cleared to keep one test's cameras
     * out of the next.
     */
    @After
    public void forgetCameras() {
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Returns the same screen so that a call can chain straight into saveNewServer.
     */
    AddEditServerActivity fill(AddEditServerActivity add, String name, String url) {
        add.serverNameEditText.setText(name);
        add.urlEditText.setText(url);
        return add;
    }

    @Test
    public void aServerThatAnswersIsSavedAndListed() {
        ListActivity list = startList();
        list.addServerButton.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        AddEditServerActivity add = fill(start(AddEditServerActivity.class, opened), "Front desk", server.manageUrl(1));
        // Saving only starts the check against the server; runBackground must follow before
        // anything is asserted.
        add.saveNewServer(null);
        runBackground();

        assertTrue(add.isFinishing());
        assertEquals(1, savedQueues().size());
        assertEquals(server.manageUrl(1), savedQueues().get(0).getQueueManagerUrl());
        // Results are not passed between activities here, so the add screen's result is handed to
        // the list by hand before its toast and row are checked.
        shadowOf(list).receiveResult(opened, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(list.getString(R.string.server_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("1. Front desk", text(row(list, 0), R.id.queueTitle));
    }

    @Test
    public void emptyInvalidListedAndUnreachableUrlsAreRefused() {
        saveQueues(new QueueItem("Front desk", server.manageUrl(1), 0));
        AddEditServerActivity add = start(AddEditServerActivity.class, null);
        // Each pair is a URL and the toast it must raise. They are tried in order on one screen,
        // and after each one the screen stays open and the list still holds one queue. The third
        // expects the duplicate message followed by the position and title of the queue that
        // already has that URL, "1]Front desk". The fourth uses port 1 on the loopback.
        String[][] refusals = {
                {"", add.getString(R.string.url_empty)},
                {"not a url", add.getString(R.string.invalid_url)},
                {server.manageUrl(1), add.getString(R.string.url_exists) + "1]Front desk"},
                {"http://127.0.0.1:1/manage/1", add.getString(R.string.cannot_connect)}};
        for (String[] refusal : refusals) {
            fill(add, "Another", refusal[0]).saveNewServer(null);
            runBackground();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
            assertEquals(1, savedQueues().size());
        }
    }

    @Test
    public void editingARowReplacesItInPlace() {
        saveFrontDeskAndPharmacy();
        // The position extra is an int and picks the row to edit; row 0 is Front desk, and its
        // fields are filled from the stored list.
        AddEditServerActivity edit = start(AddEditServerActivity.class, new Intent().putExtra("position", 0));
        assertEquals("Front desk", edit.serverNameEditText.getText().toString());
        assertEquals(server.manageUrl(1), edit.urlEditText.getText().toString());

        edit.serverNameEditText.setText("Reception");
        edit.saveNewServer(null);
        runBackground();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The edited row keeps index 0 instead of moving to the end.
        assertEquals(Arrays.asList("Reception", "Pharmacy"),
                Arrays.asList(savedQueues().get(0).getQueueTitle(), savedQueues().get(1).getQueueTitle()));
    }

    @Test
    public void withoutCameraPermissionTheQrReaderIsRefused() {
        AddEditServerActivity add = start(AddEditServerActivity.class, null);
        add.startQrReader(null);
        // Without a grant, startQrReader asks for the camera permission instead of opening the
        // reader.
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        add.onRequestPermissionsResult(shadowOf(add).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(add.getString(R.string.camera_denied), ShadowToast.getTextOfLatestToast());
        // The first started activity is skipped as the permission dialog, so the next one must be
        // null: the reader never opened.
        shadowOf(add).getNextStartedActivity(); // the system's permission dialog
        assertEquals(null, shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void aQrCodeSeenByTheCameraFillsTheUrl() throws Exception {
        // With the grant given beforehand, startQrReader opens the reader at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddEditServerActivity add = start(AddEditServerActivity.class, null);
        add.startQrReader(null);
        Intent opened = shadowOf(add).getNextStartedActivity();
        QrReaderActivity reader = start(QrReaderActivity.class, opened);

        // A camera preview frame (NV21, 640 x 480) holding the URL as a QR code. The URL is fixed:
        // zxing can't read about 1 in 400 such codes from one clean frame, and a random port
        // would make the test fail now and then.
        String url = "http://127.0.0.1:8080/manage/2";
        // NV21 size: 640 x 480 luminance bytes plus half as many colour bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 255 is white luminance; the colour bytes are filled too, and the reader ignores them.
        Arrays.fill(frame, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (code.get(x, y)) {
                    // The offsets centre the 400 x 400 code: (640 - 400) / 2 = 120 and (480 - 400)
                    // / 2 = 40. A dark module at (0, 0) lands at index 40 * 640 + 120 = 25720.
                    frame[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        // Calls onPreviewFrame with the camera that the reader opened in onResume, as a real frame
        // would.
        shadowOf(reader.camera).invokePreviewCallback(frame);

        assertTrue(reader.isFinishing());
        shadowOf(add).receiveResult(opened, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertEquals(url, add.urlEditText.getText().toString());
    }
}
