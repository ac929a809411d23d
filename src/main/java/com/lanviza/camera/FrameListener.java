package com.lanviza.camera;

import android.graphics.Bitmap;

/**
 * A listener for receiving notifications when a frame is available
 */
public interface FrameListener {

    /**
     * Called when a frame was captured
     *
     * @param timestamp The timestamp (in milliseconds)
     * @param bitmap The bitmap that was captured
     */
    void onFrame(long timestamp, Bitmap bitmap);

}
