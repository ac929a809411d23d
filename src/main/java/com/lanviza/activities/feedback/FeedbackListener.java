package com.lanviza.activities.feedback;

import android.view.View;

/**
 * What the feedback screen is told by its form, its toolbar and its drawing board.
 */
public interface FeedbackListener {

    /**
     * The thumbnail or its label was tapped.
     */
    void onEditScreenshot(View view);

    /**
     * The drawing board's Cancel.
     */
    void onDrawingCancelled();

    /**
     * The drawing board's Done.
     */
    void onDrawingDone();

    /**
     * The toolbar's Send button.
     */
    void onSend();

    /**
     * The toolbar's Cancel button.
     */
    void onClose();
}
