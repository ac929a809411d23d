/*
 * Round color-swatch button: on API 16 and up a green-stroked GradientDrawable is built as its
 * background, and presses go to a ColorSelectListener with the swatch color. The selected flag
 * decides whether a press is reported and, through updateStroke, whether the stroke is drawn.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;

public class CircleButton extends Button {
    private static final int STROKE_WIDTH = 8;
    private static final int SMALL_STROKE = 4;

    private final ColorSelectListener listener;
    private boolean selected;
    private final int color;
    private GradientDrawable background = null;

    public CircleButton(Context context, int color, boolean selected, ColorSelectListener listener) {
        super(context);
        this.listener = listener;
        this.selected = selected;
        this.color = color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.background = new GradientDrawable();
            this.background.setShape(GradientDrawable.RECTANGLE);
            // A corner radius of 500 on a 500 by 500 rectangle is at least half of each side,
            // which rounds it into a circle.
            int size = 500;
            this.background.setCornerRadius(500);
            this.background.setColor(color);
            this.background.setSize(size, size);
            this.background.setStroke(STROKE_WIDTH, Color.GREEN);
            this.setBackground(this.background);
            // The first toggle runs here at construction, so the flag passed in ends up inverted,
            // and the stroke shows only when true was passed.
            updateStroke();
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Only the press, not the release, can notify the listener.
        if (!pressed) return;
        if (this.selected) {
            this.listener.onColorSelected(this, this.color);
        }
    }

    /**
     * Flips selected and sets the stroke from the old value: 8 px green if it was true, 0 px if it
     * was false. Below API 16 there is no background and the method does nothing.
     */
    public void updateStroke() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isColorSelected()) {
                this.selected = false;
                this.background.setStroke(STROKE_WIDTH, Color.GREEN);
            } else {
                this.selected = true;
                // Hide the stroke
                this.background.setStroke(0, Color.GREEN);
            }
        }
    }

    public boolean isColorSelected() {
        return this.selected;
    }
}
