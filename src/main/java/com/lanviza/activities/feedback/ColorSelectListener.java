package com.lanviza.activities.feedback;

/**
 * Told when a CircleButton that is not the current color is pressed.
 */
public interface ColorSelectListener {

    /**
     * The button is passed so the listener can move the stroke to it.
     */
    void onColorSelected(CircleButton button, int color);
}
