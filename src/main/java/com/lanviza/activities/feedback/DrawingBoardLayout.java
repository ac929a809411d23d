/*
 * Screenshot editor shown in place of the feedback form: a toolbar row sits above a frame that
 * stacks the screenshot image under a transparent DrawingView. Toolbar callbacks send color and
 * eraser choices to the DrawingView and send cancel or done to the FeedbackListener. The
 * DrawingView's bitmap is sized from the image's first non-empty layout, and exportBitmap captures
 * the whole frame, so strokes and screenshot come back merged. The layout starts hidden.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.LogTags;

public class DrawingBoardLayout extends LinearLayout {

    /**
     * Not final because it is assigned after the toolbar listener is built. That listener reads
     * the field only when a callback fires, so it relies on construction having finished.
     */
    private DrawingView drawingView;
    private final ImageView imageView;
    private final FrameLayout container;
    private final DrawingToolbarView toolbar;

    public static final String DRAWING_BOARD_LABEL = "drawing_board";

    public DrawingBoardLayout(Context context, Bitmap screenshot, FeedbackListener listener) {
        super(context);

        setOrientation(VERTICAL);

        toolbar = new DrawingToolbarView(context, new DrawingListener() {
            @Override
            public void onColorSelected(int color) {
                // The eraser is switched off first, so picking a color after erasing draws again
                // instead of clearing.
                drawingView.setEraser(false);
                drawingView.setColor(color);
            }

            @Override
            public void onEraserSelected() {
                drawingView.setEraser(true);
            }

            @Override
            public void onCancel() {
                listener.onDrawingCancelled();
            }

            @Override
            public void onDone() {
                listener.onDrawingDone();
            }
        });

        addView(toolbar);

        // Container for ImageView and DrawingView
        container = new FrameLayout(context);
        container.setContentDescription(DRAWING_BOARD_LABEL);

        imageView = new ImageView(context);
        imageView.setImageBitmap(screenshot);
        imageView.setAdjustViewBounds(true);

        // Added before the DrawingView, so the FrameLayout draws the strokes on top of the image.
        container.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setBackgroundColor(Color.GRAY);
        hide();

        drawingView = new DrawingView(context);

        container.addView(drawingView);

        imageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            boolean firstLayout = true;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int width = v.getWidth();
                final int height = v.getHeight();

                // The flag keeps later layout changes from recreating the bitmap, which would drop
                // strokes already drawn.
                if (firstLayout && width > 0 && height > 0) {
                    // Size the DrawingView like the image once, on its first real layout.
                    firstLayout = false;
                    drawingView.initBitmap(width, height);

                    // Posted so the size change and requestLayout run after the current layout
                    // pass instead of inside it. The DrawingView then matches the image, for
                    // example 720 by 1280 px.
                    drawingView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LogTags.TAG, "run: set new LayoutParams");
                            drawingView.getLayoutParams().width = width;
                            drawingView.getLayoutParams().height = height;
                            drawingView.requestLayout();
                        }
                    });
                }
            }
        });

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER;
        containerParams.setMargins(25, 25, 25, 25);

        addView(container, containerParams);
    }

    public void hide() {
        setVisibility(GONE);
    }


    /**
     * Destroying the old cache before building a new one forces a fresh capture that includes the
     * latest strokes. The result is image and strokes flattened into one bitmap at the frame's
     * size.
     */
    public Bitmap exportBitmap() {
        container.destroyDrawingCache();
        container.buildDrawingCache();
        Bitmap screenshot = Bitmap.createBitmap(container.getDrawingCache());
        return screenshot;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void clearDrawing() {
        drawingView.clear();
    }

    public void setScreenshot(Bitmap screenshot) {
        imageView.setImageBitmap(screenshot);
    }

}
