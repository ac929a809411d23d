/*
 * Stacks the feedback form and the drawing board in one frame and shows only one of them at a
 * time. It owns the current screenshot: cancelDrawing clears the strokes and puts that screenshot
 * back in both views. saveDrawing replaces it with the merged export, so later edits start from
 * there. The static sizes are shared with the form layout.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanviza.FeedbackOptions;

public class FeedbackLayout extends FrameLayout {

    private Bitmap screenshot;
    private final DrawingBoardLayout drawingLayout;
    private FeedbackFormLayout formLayout;

    // Helpers
    public static final int MARGIN = 25;
    public static final int PADDING = 25;

    public static final float TEXT_SIZE = 11.0f;

    public FeedbackLayout(Context context, FeedbackOptions feedbackOptions, String email, Bitmap screenshot,
                          FeedbackListener listener, int unsentFeedbackCount) {
        super(context);
        this.screenshot = screenshot;
        formLayout = new FeedbackFormLayout(context, email, feedbackOptions, this.screenshot, listener, unsentFeedbackCount);
        drawingLayout = new DrawingBoardLayout(context, this.screenshot, listener);
        // The drawing board is added last, so it sits above the form in the frame. It hides itself
        // on construction, which leaves the form visible.
        addView(formLayout);
        addView(drawingLayout);
    }

    public EditText getEmailField() {
        return formLayout.getEmailField();
    }

    public EditText getFeedbackField() {
        return formLayout.getFeedbackField();
    }

    public void showDrawing() {
        drawingLayout.show();
        formLayout.hide();
    }

    public void showForm() {
        formLayout.show();
        drawingLayout.hide();
    }

    public void cancelDrawing() {
        drawingLayout.clearDrawing();
        drawingLayout.setScreenshot(screenshot);
        formLayout.setThumbnail(screenshot);
        showForm();
    }

    public void saveDrawing() {
        // Replaces the stored screenshot, so a later cancel restores this edited version rather
        // than the first capture.
        screenshot = drawingLayout.exportBitmap();

        drawingLayout.setScreenshot(screenshot);
        formLayout.setThumbnail(screenshot);
        showForm();
    }

    public boolean isDrawingVisible() {
        return (drawingLayout.getVisibility() == View.VISIBLE);
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public void focusFeedback() {
        formLayout.focusFeedback();
    }

    public void focusEmail() {
        formLayout.focusEmail();
    }

    public boolean isScreenshotHidden() {
        return formLayout.isScreenshotHidden();
    }

    public void dismiss() {
        formLayout.notifyDismiss();
    }
}
