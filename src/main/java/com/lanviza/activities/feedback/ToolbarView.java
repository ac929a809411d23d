package com.lanviza.activities.feedback;

import static com.lanviza.activities.feedback.FeedbackLayout.PADDING;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The form's top bar: a Cancel text button, the title, and a Send text button.
 */
public class ToolbarView extends LinearLayout {

    public static final String TITLE = "Feedback";
    public static final String CANCEL_TEXT = "Cancel";
    public static final String SEND_TEXT = "Send";

    public ToolbarView(Context context, final FeedbackListener listener) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        setPadding(PADDING, PADDING, PADDING, PADDING);

        Button cancel = new Button(context);
        cancel.setText(CANCEL_TEXT);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClose();
            }
        });
        addView(cancel);

        TextView title = new TextView(context);
        title.setText(TITLE);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the title fill the space between the buttons, which keeps
        // Send at the right end.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        Button send = new Button(context);
        send.setText(SEND_TEXT);
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSend();
            }
        });
        addView(send);
    }

    /**
     * Hides the keyboard the form's fields opened, before the screen goes away.
     */
    public void dismiss() {
        // Uses the toolbar's window token, so it works whichever field opened the keyboard.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
