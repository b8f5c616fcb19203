/*
 * Runs CaptureActivity with a camera shadow and feeds its preview callback NV21 frames, drawn with
 * or without a QR code. A readable code must finish the page with the code's text as its result.
 * An empty frame must leave the camera previewing. Frames pass through the page's decoder and back
 * to the main thread, so each frame is followed by idling every looper.
 */
package com.htc.dnatransfer.barcode2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.htc.dnatransfer.legacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/**
 * Registering DeviceCamera as a shadow for the whole class sends every Camera.open in the page
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureActivityTest.DeviceCamera.class)
public class CaptureActivityTest {

    /** The device's back camera; remembers the camera the page opened so the test can hand it frames. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static so the helpers can reach it. Each open replaces it, so it names the camera of the
         * latest page.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            // The no-argument open is served by ShadowCamera's camera 0.
            opened = ShadowCamera.open(0);
            return opened;
        }
    }

    @Test
    public void frameWithQrCodeReturnsItsText() throws Exception {
        CaptureActivity activity = startScanning();

        showFrame(qrFrame("receiver 1234"));

        ShadowActivity page = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(0xa1, page.getResultCode());
        assertEquals("receiver 1234", page.getResultIntent().getStringExtra("qr_scan_result"));
    }

    @Test
    public void frameWithoutCodeKeepsScanning() throws Exception {
        CaptureActivity activity = startScanning();

        showFrame(qrFrame(null));

        assertFalse(activity.isFinishing());
        // An unread frame must neither finish the page nor set a result. The preview stays on so
        // the camera can deliver the next frame.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());

        showFrame(qrFrame("receiver 5678"));

        assertTrue(activity.isFinishing());
        assertEquals("receiver 5678", shadowOf(activity).getResultIntent().getStringExtra("qr_scan_result"));
    }

    /** Starts the page (camera allowed) and creates its preview surface, as the window does on a device. */
    private static CaptureActivity startScanning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The fake holder never signals creation by itself, so calling each surfaceCreated by hand
        // is what lets the page open the camera and start the preview.
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** One NV21 preview frame: a white picture with the QR code of text in its middle (none if null). */
    private static byte[] qrFrame(String text) throws Exception {
        // The frame must match the preview size the opened camera reports. That size must be at
        // least 300 by 300, or the code offsets below go negative.
        Camera.Size size = DeviceCamera.opened.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // NV21 holds a full-size luminance plane, then interleaved chroma at quarter resolution,
        // half as many bytes again. A 640x480 frame gives 307,200 + 153,600 = 460,800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luminance 0xff makes every pixel white, and chroma 0x80 is the neutral value, leaving
        // the picture without colour.
        Arrays.fill(frame, 0, width * height, (byte) 0xff);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        if (text != null) {
            // The matrix is at least 300 pixels square, quiet zone included. The offsets centre
            // it: left is (640 - 300) / 2 = 170 on a 640-wide frame.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            int left = (width - code.getWidth()) / 2;
            int top = (height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Only the luminance plane is written, with dark code pixels set to black.
                        frame[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    /** Hands the frame to the preview callback and waits for the decoder and the page to settle. */
    private static void showFrame(byte[] frame) {
        // The callback only hands the frame on. Loopers other than the main one run first so the
        // decoder can post its outcome, and the main looper is idled last so the page acts on it.
        shadowOf(DeviceCamera.opened).invokePreviewCallback(frame);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
