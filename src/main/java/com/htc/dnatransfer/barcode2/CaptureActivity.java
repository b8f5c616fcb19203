/*
 * Opens the camera once both a preview surface exists and the activity is resumed; either callback
 * may come last, so both try, and openCamera ignores a second call. Preview frames arrive on the
 * main thread and go one at a time to a HandlerThread, which decodes them with the shared reader.
 * The first result is posted back to the main thread to finish the activity. onPause closes the
 * camera and quits the thread, and onResume makes a new one.
 */
package com.htc.dnatransfer.barcode2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The QR scan page: shows the back camera's preview and decodes its frames (NV21) on a worker
 * thread. The first QR code read ends the page with result code 0xa1 and the text in
 * "qr_scan_result"; back leaves it with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = CaptureActivity.class.getSimpleName();
    /**
     * Public so the caller can match the result code it receives.
     */
    public static final int RESULT_SCAN = 0xa1;
    private static final String EXTRA_SCAN_RESULT = "qr_scan_result";
    private static final int REQUEST_CAMERA = 1;

    private SurfaceView mPreview;
    private TextView mText;
    /**
     * Set by the surface callbacks; lets onResume reopen the camera when the surface outlived the
     * pause and surfaceCreated will not fire again.
     */
    private boolean mHasSurface;
    /**
     * Once true, openCamera stops asking for the permission for the rest of this activity
     * instance.
     */
    private boolean mCameraRefused;
    private Camera mCamera;
    /**
     * Read from the camera's parameters when it opens; each frame's decode uses the values current
     * at that moment.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * Used only on the decode thread after onCreate, one frame at a time thanks to mDecoding.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * True while a frame is on the worker thread; frames arriving meanwhile are dropped. It stays
     * true once a code is read, so no second result follows.
     */
    private volatile boolean mDecoding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        mPreview = (SurfaceView) findViewById(R.id.capture_preview);
        mText = (TextView) findViewById(R.id.capture_text);
        mPreview.getHolder().addCallback(this);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Restricting the reader to QR formats spares it from trying other barcode types on each
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, DecodeFormatManager.QR_CODE_FORMATS);
        mReader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread on each resume, because onPause quits the last one.
        mDecodeThread = new HandlerThread(TAG);
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
        // When the surface does not exist yet, surfaceCreated opens the camera later instead.
        if (mHasSurface) {
            openCamera(mPreview.getHolder());
        }
    }

    @Override
    protected void onPause() {
        // The camera closes first, so no more frames are posted once the thread quits.
        closeCamera();
        mDecodeThread.quit();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        closeCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        // Both onResume and surfaceCreated call this, so a second call must not open the camera
        // twice.
        if (mCamera != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked once; onResume after the answer opens the camera when it was granted.
            if (!mCameraRefused) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
            return;
        }
        Camera camera = null;
        try {
            // The first back-facing camera; null when the device has none.
            camera = Camera.open();
            if (camera != null) {
                // Can throw IOException; the catch releases the camera so it is not left held.
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "openCamera: ", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
        if (camera == null) {
            // Also shown when opening failed, not only when no camera exists.
            mText.setText(R.string.capture_camera_error);
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Rotates only what is shown; the frames keep sensor orientation, so decode uses the
            // unrotated width and height.
            camera.setDisplayOrientation(90);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        // With no buffers supplied, each frame arrives in its own array, so the array handed to
        // the worker is not reused for the next frame.
        camera.setPreviewCallback(this);
        camera.startPreview();
        mCamera = camera;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, such as from an interrupted request, counts as a refusal.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            mCameraRefused = true;
            mText.setText(R.string.capture_camera_error);
        }
    }

    private void closeCamera() {
        if (mCamera == null) {
            return;
        }
        // The callback is removed first, so no frame arrives while the camera is stopping or
        // released.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Runs on the main thread, so the check and the set cannot race another frame; volatile
        // makes the worker's reset visible here.
        if (mDecoding) {
            return;
        }
        mDecoding = true;
        final int width = mFrameWidth;
        final int height = mFrameHeight;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height);
            }
        });
    }

    /** Runs on the worker thread. The luminance (Y) plane leads an NV21 frame. */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No QR code in this frame: wait for the next one.
        } finally {
            // Runs after every attempt, hit or miss, so no state carries over to the next frame.
            mReader.reset();
        }
        if (result == null) {
            // Clearing the flag lets the next preview frame be decoded.
            mDecoding = false;
            return;
        }
        final String text = result.getText();
        // setResult and finish run on the main thread; mDecoding stays true, so no later frame is
        // decoded.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "scanned: ", text);
                Intent data = new Intent();
                data.putExtra(EXTRA_SCAN_RESULT, text);
                setResult(RESULT_SCAN, data);
                finish();
            }
        });
    }
}
