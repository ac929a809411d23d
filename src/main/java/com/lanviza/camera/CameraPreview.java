/*
 * Opens the first front-facing camera at its smallest preview size, shows the preview in a small
 * SurfaceView, and hands the listener about one ARGB bitmap per second. start must run before
 * attach, since attach needs the view that openCamera creates; stop detaches and releases the
 * camera. Frames are throttled through one shared callback buffer: each delivered frame sets
 * frameRequested, and the FrameTicker on the timer thread re-queues the buffer at most once per
 * tick, so the camera waits between ticks. The orientation found at open time both turns the
 * on-screen preview and turns each delivered bitmap.
 */
package com.lanviza.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanviza.views.BitmapUtils;
import com.lanviza.views.YuvToArgb;

import java.util.Timer;
import java.util.TimerTask;

import static com.lanviza.LogTags.TAG;

/**
 * Manages the front camera preview surface.
 */
@SuppressWarnings("deprecation")
public class CameraPreview {
    /**
     * Longest side of the on-screen preview before it is multiplied by display density; a 176x144
     * preview swapped to 144x176 becomes 61x75, then 122x150 pixels at density 2.
     */
    private static final int MAX_SIZE = 75;

    /**
     * The front camera id
     */
    private int cameraId = -1;

    /**
     * The camera being used
     */
    private Camera camera = null;

    private WindowManager windowManager;

    /**
     * The single callback buffer the camera fills; it is queued once at open and after that only
     * by FrameTicker.
     */
    private byte[] buffer = null;

    /**
     * Set after each delivered frame, and cleared when the ticker re-queues the buffer or the
     * camera is released.
     */
    private boolean frameRequested = false;

    // display orientation in degrees
    private int orientation = 0;

    private ViewGroup parent;

    private SurfaceView surfaceView;

    private FrameListener frameListener;

    private SurfaceCallback surfaceCallback = new SurfaceCallback();

    /**
     * Created by attach and cancelled by detach; null means no ticker is running.
     */
    private Timer timer;

    /**
     * The chosen preview size in camera terms, before any swap for rotation.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    public CameraPreview(Context context, FrameListener listener) {
        this.frameListener = listener;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The view is added only when no parent is set and the timer is started only when none exists,
     * so repeated calls add neither twice.
     */
    public void attach(ViewGroup parent) {
        // Without a camera there is no view and nothing to tick.
        if (surfaceView == null) {
            return;
        }

        if (this.parent == null) {
            this.parent = parent;
            parent.addView(surfaceView);
        }

        if (timer == null) {
            timer = new Timer();
            // The ticker fires immediately and then every 1000 ms. A cancelled task can't be
            // scheduled again, so each timer gets its own.
            timer.schedule(new FrameTicker(), 0, 1000);
        }
    }

    /**
     * Clearing parent lets a later attach add the view again and start a new timer; the camera
     * stays open.
     */
    public void detach() {
        if (parent != null && surfaceView != null) {
            parent.removeView(surfaceView);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        parent = null;
    }

    public void stop() {
        detach();

        releaseCamera();
    }

    /**
     * Resetting frameRequested means the ticker queues nothing until a new frame arrives.
     */
    private void releaseCamera() {
        if (null != camera) {
            camera.release();        // release the camera for other applications
            camera = null;
        }

        frameRequested = false;
    }

    /**
     * Failures are logged inside openCamera and not thrown; if one happens before the SurfaceView
     * exists, a later attach does nothing.
     */
    public void start(Context context) {
        openCamera(context);
    }

    @SuppressWarnings("deprecation")
    private void openCamera(Context context) {
        try {
            // search for front camera
            cameraId = findFrontCamera();
            Log.v(TAG, "Found front camera at " + cameraId);
            camera = Camera.open(cameraId);

            final Camera.Parameters params = camera.getParameters();
            Log.v(TAG, "Params: " + params.getPictureSize().width + " x " + params.getPictureSize().height);

            int sw = 0;
            int sh = 0;
            // Keeps the entry with the smallest area; sw == 0 lets the first entry win, and an
            // empty list leaves 0x0.
            for (Camera.Size s : params.getSupportedPreviewSizes()) {
                if (sw == 0 || s.width * s.height < sw * sh) {
                    sw = s.width;
                    sh = s.height;
                }
                Log.v(TAG, "+ Supported " + s.width + "x" + s.height);
            }

            previewWidth = sw;
            previewHeight = sh;

            for (int[] range : params.getSupportedPreviewFpsRange()) {
                Log.v(TAG, "Preview rates: " + (range[0] / 1000) + " to " + (range[1] / 1000));
            }

            Log.v(TAG, "Picked up lowest resolution of " + sw + "x" + sh);

            // preview at the smallest preview size
            {
                params.setPreviewSize(sw, sh);
                camera.setParameters(params);
            }

            surfaceView = new SurfaceView(context);

            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            orientation = getDisplayOrientation(cameraId);
            Log.d(TAG, "Using displayOrientation=" + orientation);

            camera.setDisplayOrientation(orientation);

            // At 90 or 270 degrees the preview is shown turned, so width and height swap to size
            // the view in display terms.
            if (orientation == 90 || orientation == 270) {
                int temp = sh;
                sh = sw;
                sw = temp;
            }

            int tw = sw;
            int th = sh;
            // Scales so the longer side is MAX_SIZE while the aspect ratio holds; sizes already
            // within MAX_SIZE on both sides are kept as they are.
            if (sw > MAX_SIZE || sh > MAX_SIZE) {
                float aspectRatio = (float) sw / (float) sh;
                if (aspectRatio >= 1) {
                    th = (int) (MAX_SIZE / aspectRatio);
                    tw = MAX_SIZE;
                } else {
                    th = MAX_SIZE;
                    tw = (int) (MAX_SIZE * aspectRatio);
                }
            }

            final float dpi = context.getResources().getDisplayMetrics().density;

            Log.d(TAG, "Using " + dpi + " dpi => " + ((int) (tw * dpi) + "x" + (int) (th * dpi)));

            // Multiplying by density turns the size into pixels for the surface.
            surfaceHolder.setFixedSize((int) (tw * dpi), (int) (th * dpi));

            // The swap above leaves sw * sh unchanged, so the buffer is sized from the chosen
            // preview area.
            buffer = new byte[sw * sh * 3];
            camera.addCallbackBuffer(buffer);

            // With a buffered callback the camera delivers frames only into queued buffers, so
            // this one buffer allows one frame until it is queued again.
            final FramePreviewCallback framePreviewCallback = new FramePreviewCallback(frameListener);
            camera.setPreviewCallbackWithBuffer(framePreviewCallback);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns the camera's display orientation for a camera id
     *
     * @param cameraId The camera id
     * @return The orientation in degrees (0, 90, 180, or 270)
     */
    private int getDisplayOrientation(int cameraId) {
        int rotation = windowManager.getDefaultDisplay().getRotation();

        Log.d(TAG, "Camera surface changed, new rotation = " + rotation);

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // Front camera: sensor orientation 270 at rotation 0 gives (270 + 0) % 360 = 270, then
        // (360 - 270) % 360 = 90. Back camera: sensor 90 at rotation 90 gives (90 - 90 + 360) %
        // 360 = 0. A rotation outside the four cases counts as 0.
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    private int findFrontCamera() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first front-facing id in camera order, or -1 when there is none.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }

        return -1;
    }

    private class FrameTicker extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer thread; the buffer is re-queued only after a frame was delivered,
            // so at most one frame passes per 1000 ms tick.
            if (frameRequested && camera != null) {
                frameRequested = false;
                camera.addCallbackBuffer(buffer);
            }
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                Log.v(TAG, "surfaceChanged camera=" + camera + " width=" + width + " height=" + height);

                // After releaseCamera the field is null, so a late surface change does nothing.
                if (camera == null) {
                    Log.e(TAG, "Camera not initialized, returning");
                    return;
                }

                Log.d(TAG, "Starting preview");

                // The preview starts only once the surface has a size, since surfaceCreated does
                // nothing.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    }

    @SuppressWarnings("deprecation")
    private class FramePreviewCallback implements Camera.PreviewCallback {

        private final FrameListener listener;

        private int[] pixels = null;

        public FramePreviewCallback(FrameListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Ignores frames that arrive after releaseCamera cleared the field; the camera
            // parameter, not the field, supplies the preview size below.
            if (CameraPreview.this.camera == null) {
                return;
            }

            try {
                final long timestamp = System.currentTimeMillis();

                int w = camera.getParameters().getPreviewSize().width;
                int h = camera.getParameters().getPreviewSize().height;

                // convert yuv to bitmap
                final int size = w * h;
                // The pixel array is reused across frames and made again only when the preview
                // area changes.
                if (pixels == null || pixels.length != size) {
                    pixels = new int[size];
                }

                YuvToArgb.nv21ToArgb(pixels, data, w, h);

                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

                // Turns the bitmap by 360 - orientation degrees, for example 270 when orientation
                // is 90; an orientation of 0 makes no turned copy.
                if (orientation != 0) {
                    // rotate bitmap
                    bitmap = BitmapUtils.rotateBitmap(bitmap, (float) (360 - orientation));
                }

                listener.onFrame(timestamp, bitmap);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

            // Set even after a failed conversion, so the ticker still re-queues the buffer and
            // frames keep coming.
            frameRequested = true;
        }
    }
}
