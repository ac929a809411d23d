package com.lanviza.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The front camera overlay over a shadow camera: shown, handing on frames, hidden. */
@RunWith(RobolectricTestRunner.class)
public class CameraOverlayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Bitmap> frames = new CopyOnWriteArrayList<>();

    @Before
    public void cameras() {
        // Clears cameras other tests may have added.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Back at id 0, front at id 1, so opening id 1 shows the front camera was chosen.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // a picture size below the smallest preview size (320x240)
        Camera probe = Camera.open(1);
        probe.getParameters().set("picture-size-values", "160x120,1280x960");
        // Released so the overlay can open the same camera.
        probe.release();
    }

    @Test
    public void showHandsFramesOnAndHideRemoves() throws Exception {
        CameraOverlay overlay = new CameraOverlay(app, (timestamp, bitmap) -> frames.add(bitmap));
        overlay.show(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.isAttachedToWindow());
        assertEquals(1, overlay.getChildCount());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);

        // Reads the private fields "preview" and "camera" by name; renaming either breaks this
        // test.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(overlay, "preview"), "camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // One buffer is handed to the camera before the first frame.
        assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
        // NV21 uses 12 bits per pixel: 320 * 240 * 3 / 2 = 115200 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertEquals(1, frames.size());
        // The frame comes out at 320x240, the smallest preview size, not the smaller picture size.
        assertEquals(320, frames.get(0).getWidth());
        assertEquals(240, frames.get(0).getHeight());
        // the buffer comes back on the next tick, so the next frame follows about a second later
        long end = System.currentTimeMillis() + 3000;
        // Polls wall time, up to 3 seconds, as the buffer returns on a timer, not through the
        // looper.
        while (shadowOf(camera).getAddedCallbackBuffers().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());

        overlay.hide(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isAttachedToWindow());
        // Hiding releases the camera as well as removing the overlay.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void previewAttachesAgainAfterDetach() {
        CameraPreview preview = new CameraPreview(app, (timestamp, bitmap) -> frames.add(bitmap));
        preview.start(app);
        FrameLayout parent = new FrameLayout(app);
        preview.attach(parent);
        preview.detach();
        // Detach leaves the parent empty, and attaching again adds exactly one child.
        assertEquals(0, parent.getChildCount());
        preview.attach(parent);
        assertEquals(1, parent.getChildCount());
        // Stopped so the camera is released before the next test.
        preview.stop();
    }
}
