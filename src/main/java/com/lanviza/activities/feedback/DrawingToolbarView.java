package com.lanviza.activities.feedback;

import static com.lanviza.activities.feedback.FeedbackLayout.MARGIN;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The drawing board's top bar: Cancel, a CircleButton swatch per color, Eraser and Done. The
 * current color's swatch has the stroke; black, DrawingView's own color, starts as the current one.
 */
public class DrawingToolbarView extends LinearLayout {

    public static final String CANCEL_TEXT = "Cancel";
    public static final String ERASER_TEXT = "Eraser";
    public static final String DONE_TEXT = "Done";
    /**
     * Black has to stay in this list: its swatch is the starting current one.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE};
    /**
     * In pixels, as LayoutParams takes them.
     */
    private static final int SWATCH_SIZE = 60;

    /**
     * The swatch with the stroke, or null while the eraser is on.
     */
    private CircleButton current;

    public DrawingToolbarView(Context context, final DrawingListener listener) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.DKGRAY);

        addView(textButton(context, CANCEL_TEXT, new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        }));

        ColorSelectListener colorListener = new ColorSelectListener() {
            @Override
            public void onColorSelected(CircleButton button, int color) {
                // updateStroke flips: the pressed swatch takes the stroke, the old one loses it.
                button.updateStroke();
                // Null after Eraser, when no swatch has the stroke.
                if (current != null) {
                    current.updateStroke();
                }
                current = button;
                listener.onColorSelected(color);
            }
        };
        for (int color : COLORS) {
            // Built with true, a swatch ends up stroked and not pressable; with false, the reverse.
            CircleButton swatch = new CircleButton(context, color, color == Color.BLACK, colorListener);
            if (color == Color.BLACK) {
                current = swatch;
            }
            LayoutParams params = new LayoutParams(SWATCH_SIZE, SWATCH_SIZE);
            // Half a margin on each side, so neighbouring swatches end up one full MARGIN apart.
            params.setMargins(MARGIN / 2, 0, MARGIN / 2, 0);
            addView(swatch, params);
        }

        addView(textButton(context, ERASER_TEXT, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the stroke off the current swatch; a second press of Eraser changes no
                // swatch.
                if (current != null) {
                    current.updateStroke();
                    current = null;
                }
                listener.onEraserSelected();
            }
        }));

        addView(textButton(context, DONE_TEXT, new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDone();
            }
        }));
    }

    private static Button textButton(Context context, String text, OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }
}
