/*
 * Builds the feedback form: a toolbar row on top and, under it, a scrollable column holding an
 * optional unsent-feedback banner, an email field and a feedback field. When a screenshot is
 * given, the column also holds an include checkbox, a thumbnail and an edit label. Tapping the
 * thumbnail or the label calls the FeedbackListener's onEditScreenshot, while the checkbox only
 * toggles their visibility and the screenshotHidden flag that callers read back. The focus helpers
 * request focus and then send the field a synthetic tap after a short delay. Field values are not
 * read here; callers get them through the getters.
 */
package com.lanviza.activities.feedback;

import static com.lanviza.activities.feedback.FeedbackLayout.MARGIN;
import static com.lanviza.activities.feedback.FeedbackLayout.TEXT_SIZE;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;

public class FeedbackFormLayout extends LinearLayout {
    // Content Descriptions
    public static final String EMAIL_HINT = "Write your email";
    public static final String FEEDBACK_DESCRIPTION = "feedback text";
    public static final String EMAIL_DESCRIPTION = "your email";
    public static final String THUMBNAIL_DESCRIPTION = "screenshot_thumbnail";
    public static final String CHECKBOX_DESCRIPTION = "Attach screenshot checkbox";
    private static final String FEEDBACK_HINT = "Write your feedback";
    private static final String INCLUDE_SCREENSHOT_TEXT = "Include screenshot";
    private static final String EDIT_SCREENSHOT_TEXT = "Click to edit screenshot";
    /**
     * Both fields are assigned in the constructor, even when the email field is hidden, so the
     * getters never return null.
     */
    private final EditText emailField;
    private final EditText feedbackField;
    /**
     * Created only when a screenshot is passed in; otherwise thumbnail and editLabel stay null, so
     * setThumbnail expects that a screenshot was passed to the constructor.
     */
    private ImageView thumbnail;
    private TextView editLabel;
    private ToolbarView toolbar;
    /**
     * Starts false to match the checkbox, which is created checked.
     */
    private boolean screenshotHidden = false;

    public FeedbackFormLayout(Context context, String email, FeedbackOptions feedbackOptions, Bitmap screenshot,
                              FeedbackListener listener, int unsentFeedbackCount) {
        super(context);

        setOrientation(VERTICAL);

        this.toolbar = new ToolbarView(context, listener);
        addView(this.toolbar);

        // Feedback Dialog - Container for EditTexts and CheckBox
        LinearLayout feedbackDialog = new LinearLayout(context);
        feedbackDialog.setOrientation(LinearLayout.VERTICAL);

        // Unsent Feedback notification banner
        if (unsentFeedbackCount > 0) {
            // A zero or negative count adds no banner.
            View unsentFeedbackBanner = createUnsentBanner(context, unsentFeedbackCount);
            feedbackDialog.addView(unsentFeedbackBanner);
        }

        // Email TextEdit
        emailField = new EditText(context);
        emailField.setContentDescription(EMAIL_DESCRIPTION);
        emailField.setHint(EMAIL_HINT);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Prefill the given email
        if (null != email && !email.isEmpty()) {
            // Only a non-null, non-empty email is prefilled; otherwise the hint shows.
            emailField.setText(email);
        }

        if (!feedbackOptions.isEmailFieldVisible()) {
            // GONE removes the field from layout, but it is still built and returned by
            // getEmailField.
            emailField.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailParams.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        feedbackDialog.addView(emailField, emailParams);

        // Feedback TextEdit
        feedbackField = new EditText(context);
        feedbackField.setContentDescription(FEEDBACK_DESCRIPTION);
        feedbackField.setHint(FEEDBACK_HINT);
        feedbackField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Feedback Field will be auto focused when
        // the Email field is hidden or already filled
        if ((null == email || email.isEmpty()) && feedbackOptions.isEmailFieldVisible()) {
            // Visible and empty email field
            // Leave the focus for the email
        } else {
            // The feedback field gets focus unless the email field is both visible and empty. A
            // prefilled email or a hidden email field sends focus here, while a visible empty one
            // gets no explicit request.
            feedbackField.requestFocus();
        }

        LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        feedbackParams.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);

        feedbackDialog.addView(feedbackField, feedbackParams);

        if (screenshot != null) {

            CheckBox includeScreenshotCheckbox = new CheckBox(context);
            includeScreenshotCheckbox.setText(INCLUDE_SCREENSHOT_TEXT);
            includeScreenshotCheckbox.setContentDescription(CHECKBOX_DESCRIPTION);
            includeScreenshotCheckbox.setChecked(true);
            includeScreenshotCheckbox.setTextSize(TEXT_SIZE);

            includeScreenshotCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs, the click has already flipped the checked state,
                    // so isChecked reports the new value.
                    FeedbackFormLayout.this.onScreenshotToggled((CheckBox) v);
                }
            });

            LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // With MARGIN at 25 this gives left 37 (25 + 25 / 2 in integer math), top 0, right 25
            // and bottom 12.
            checkboxParams.setMargins(MARGIN + MARGIN / 2, 0, MARGIN, MARGIN / 2);
            feedbackDialog.addView(includeScreenshotCheckbox, checkboxParams);

            // Thumbnail
            thumbnail = new ImageView(context);
            thumbnail.setContentDescription(THUMBNAIL_DESCRIPTION);
            thumbnail.setImageBitmap(screenshot);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The black 2 px border needs setBackground, which exists from API 16; older devices
            // show the thumbnail without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setStroke(2, Color.BLACK);
                thumbnail.setBackground(drawable);
            }

            thumbnail.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // This is the same call the edit label makes, so both controls lead to the
                    // same listener action.
                    listener.onEditScreenshot(view);
                }
            });

            // A square box whose side is the platform's thumbnail_height dimension, converted to
            // px for this device.
            LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height), context.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height));
            thumbnailParams.setMargins(MARGIN, 0, MARGIN, 0);
            feedbackDialog.addView(thumbnail, thumbnailParams);

            editLabel = new TextView(context);
            editLabel.setText(EDIT_SCREENSHOT_TEXT);
            editLabel.setTextColor(Color.rgb(137, 166, 155));
            editLabel.setTextSize(TEXT_SIZE);
            editLabel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onEditScreenshot(view);
                }
            });

            LinearLayout.LayoutParams editLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The left margin is 50, twice MARGIN, which indents the label past the thumbnail's
            // 25.
            editLabelParams.setMargins(MARGIN * 2, MARGIN, MARGIN, MARGIN);
            feedbackDialog.addView(editLabel, editLabelParams);

        }

        // A ScrollView takes one child, so the column is added as a unit and scrolls as a whole
        // when it is taller than the space under the toolbar.
        ScrollView scrollView = new ScrollView(context);


        scrollView.addView(feedbackDialog);

        addView(scrollView);
    }

    public EditText getEmailField() {
        return emailField;
    }

    public EditText getFeedbackField() {
        return feedbackField;
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Showing the form again, for example after the drawing board, returns focus to the
        // feedback field.
        feedbackField.requestFocus();
    }

    public void setThumbnail(Bitmap screenshot) {
        thumbnail.setImageBitmap(screenshot);
    }

    private void hideScreenshot() {
        thumbnail.setVisibility(GONE);
        editLabel.setVisibility(GONE);
    }

    private void showScreenshot() {
        thumbnail.setVisibility(VISIBLE);
        editLabel.setVisibility(VISIBLE);
    }

    /**
     * Keeps the flag and the visibility of the thumbnail and label in step with the checkbox.
     */
    private void onScreenshotToggled(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            // Show screenshot
            showScreenshot();
            screenshotHidden = false;
        } else {
            // Hide screenshot
            hideScreenshot();
            screenshotHidden = true;
        }
    }

    /**
     * Requests focus now, and simulateTap sends a synthetic tap 200 ms later.
     */
    void focusFeedback() {
        feedbackField.requestFocus();
        simulateTap(feedbackField);

    }

    void focusEmail() {
        emailField.requestFocus();
        simulateTap(emailField);
    }

    private void simulateTap(final EditText target) {
        // A Handler built this way posts to the calling thread's Looper, so simulateTap must be
        // called from a thread that has one, such as the UI thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Down and up both land at (0, 0), the field's top-left corner in its own
                // coordinates, with no gap between them. The EditText therefore receives them as
                // one quick tap, 200 ms after the post.
                MotionEvent downEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        0f,
                        0f,
                        0
                );
                MotionEvent upEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        0f,
                        0f,
                        0
                );
                target.dispatchTouchEvent(downEvent);
                target.dispatchTouchEvent(upEvent);
            }
        }, 200);
    }

    /**
     * True only after the user unchecks the include checkbox; it stays false when there is no
     * screenshot at all.
     */
    public boolean isScreenshotHidden() {
        return screenshotHidden;
    }

    public void notifyDismiss() {
        toolbar.dismiss();
    }

    private View createUnsentBanner(Context context, int unsentFeedbackCount) {
        TextView banner = new TextView(context);
        banner.setBackgroundColor(Color.YELLOW);
        // A count of 1 gives "There is 1 unsent feedback"; a count of 3 gives "There are 3 unsent
        // feedbacks".
        if (unsentFeedbackCount == 1)
            banner.setText("There is " + unsentFeedbackCount + " unsent feedback");
        else
            banner.setText("There are " + unsentFeedbackCount + " unsent feedbacks");
        banner.setGravity(Gravity.CENTER);
        // 4 dp converted to px for the current density and truncated: 8 px at density 2.0, 10 px
        // at 2.625.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        banner.setPadding(padding, padding, padding, padding);
        banner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return banner;
    }
}
