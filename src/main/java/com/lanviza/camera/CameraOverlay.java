/*
 * Shows the draggable overlay window with a live front-camera preview inside it, opening the
 * camera on show and releasing it on hide.
 */
package com.lanviza.camera;

import android.content.Context;

/**
 * Draws a hovering view with a camera preview
 */
public class CameraOverlay extends DraggableOverlay {
    private CameraPreview preview;
    private final FrameListener listener;

    public CameraOverlay(Context context, FrameListener listener) {
        super(context);



        this.listener = listener;
    }

    @Override
    public void show(Context context) {
        // The null check keeps repeated show calls from opening the camera twice; start must
        // precede attach.
        if (preview == null) {
            preview = new CameraPreview(context, listener);
            preview.start(context);
            preview.attach(this);
        }

        super.show(context);
    }

    @Override
    public void hide(Context context) {
        if (preview != null) {
            preview.stop();
            preview = null;
        }

        super.hide(context);
    }
}
