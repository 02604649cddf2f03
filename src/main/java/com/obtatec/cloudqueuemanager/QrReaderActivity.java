/*
 * Ties the camera to the activity's life. onResume opens the camera and registers this activity
 * for its frames, and surfaceCreated sends the preview to the full-screen SurfaceView and starts
 * it. onPause stops and releases the camera again. Each frame reaches onPreviewFrame, which tries
 * to decode it and closes the activity on the first success.
 */
package com.obtatec.cloudqueuemanager;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the camera's preview and reads its frames until one holds a QR code, then returns the
 * code's text as the extra "result".
 */
public class QrReaderActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    SurfaceView previewView;
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewView = new SurfaceView(this);
        setContentView(previewView);
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // surfaceCreated uses this camera, so it relies on this having run first.
        camera = Camera.open();
        camera.setPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        // The callback is cleared before release so that no frame reaches onPreviewFrame once the
        // camera is gone.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // Cleared so that the next onResume opens a fresh camera.
        camera = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview frames are NV21: their first width x height bytes are the luminance.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The whole frame is scanned: the crop starts at 0,0 and spans the full preview size, and
        // false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // HybridBinarizer turns the luminance into black and white before the reader looks for
            // a code; decode throws a ReaderException when it finds none.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // finish hands this result to the activity that started the reader.
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        }
    }
}
