/*
 * Hosts a FrameLayout in its own overlay window, anchored top-left, which the user drags with a
 * finger. show adds the window at the last dragged position and hide removes it; errors from
 * either are logged and swallowed. positionX and positionY are static, so the position carries
 * over to later instances.
 */
package com.lanviza.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import static com.lanviza.LogTags.TAG;

/**
 * The draggable view
 */
public class DraggableOverlay extends FrameLayout {

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;

    private int width;
    private int height;

    private static int positionX;
    private static int positionY;

    public DraggableOverlay(Context context) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Used only to centre the window on the finger while dragging; the window itself wraps its
        // content.
        width = 144;
        height = 176;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The window is an overlay (a system alert before Android 8, which refuses that type). If
        // addView fails, the error is logged and ignored in show.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable and not touch-modal, so key input and touches outside the window go to the
        // windows beneath it.
        params.flags =
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = PixelFormat.TRANSLUCENT;
        params.x = positionX;
        params.y = positionY;
        return params;
    }

    public void show(Context context) {
        try {
            // create a window layout
            windowParams = createLayoutParams();

            // create our window view
            windowManager.addView(this, windowParams);
        } catch (Throwable e) {
            Log.e(TAG, "Minor exception, ignored", e);
        }
    }

    public void hide(Context context) {
        try {
            // windowParams is cleared first so touches stop moving the window even if removeView
            // throws.
            windowParams = null;
            windowManager.removeView(this);
        } catch (Throwable e) {
            Log.e(TAG, "Minor exception, ignoring", e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (windowParams != null) {
            // Centres the window on the finger and clamps the window to x and y of at least 0, but
            // stores the unclamped values: a raw x of 50 gives 50 - 72 = -22, putting the window
            // at 0 while positionX keeps -22 for the next show.
            final int x = ((int) event.getRawX()) - (width / 2);
            final int y = ((int) event.getRawY()) - (height / 2);

            windowParams.x = Math.max(x, 0);
            windowParams.y = Math.max(y, 0);

            windowManager.updateViewLayout(this, windowParams);

            positionX = x;
            positionY = y;
        }

        return super.onTouchEvent(event);
    }
}
