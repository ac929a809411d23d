package com.lanviza.activities.feedback;

/**
 * What the drawing toolbar tells its board.
 */
public interface DrawingListener {

    void onColorSelected(int color);

    /**
     * Called after the toolbar has taken the stroke off the current swatch.
     */
    void onEraserSelected();

    void onCancel();

    void onDone();
}
