package com.lanviza.activities;

import static com.lanviza.views.FeedbackKeys.DEVICE_INFO;
import static com.lanviza.views.FeedbackKeys.ELAPSED_TIME;
import static com.lanviza.views.FeedbackKeys.IDENTITY;
import static com.lanviza.views.FeedbackKeys.LOGS;
import static com.lanviza.views.FeedbackKeys.PACKAGE_NAME;
import static com.lanviza.views.FeedbackKeys.SCREEN_NAME;
import static com.lanviza.views.FeedbackKeys.SESSION_TOKEN;
import static com.lanviza.views.FeedbackKeys.USER_ATTRIBUTES;
import static com.lanviza.views.FeedbackKeys.VERSION_CODE;
import static com.lanviza.views.FeedbackKeys.VERSION_NAME;
import static com.lanviza.views.FeedbackKeys.VIDEO_SETTINGS;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.FeedbackOptions;
import com.lanviza.LogTags;
import com.lanviza.activities.feedback.FeedbackLayout;
import com.lanviza.activities.feedback.FeedbackListener;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.client.FileCrashReport;
import com.lanviza.network.request.Request;
import com.lanviza.views.BitmapUtils;
import com.lanviza.views.BundleManager;
import com.lanviza.views.FeedbackKeys;
import com.lanviza.views.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The feedback screen FeedbackController opens with the id of a BundleManager map of the session's
 * data. The tester writes an email and a text, may drop or draw on the screenshot, and sends. Each
 * feedback is kept in a file of the app's files folder until the service has it; the form counts
 * the ones kept and each opening of the screen sends them again.
 */
public class ProvideFeedbackActivity extends Activity implements FeedbackListener {

    /**
     * True from creation to destruction, so FeedbackController prompts no second time meanwhile.
     */
    public static boolean isOpen = false;

    static final String UNSENT_FOLDER = "lanviza_feedback";
    private static final String[] BUNDLE_FIELDS = {SESSION_TOKEN, SCREEN_NAME, VIDEO_SETTINGS, PACKAGE_NAME,
            VERSION_NAME, VERSION_CODE, DEVICE_INFO, IDENTITY, LOGS};

    private Map feedbackData;
    private FeedbackLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOpen = true;

        // -1 when the extra is missing; a missing or removed map ends the screen at once.
        feedbackData = BundleManager.getInstance().getMap(getIntent().getIntExtra(FeedbackKeys.BUNDLE_ID, -1));
        if (feedbackData == null) {
            finish();
            return;
        }

        File unsentFolder = new File(getFilesDir(), UNSENT_FOLDER);
        // Makes the folder exist before it is listed; the count of kept files goes to the form
        // before they are sent again.
        unsentFolder.mkdirs();
        File[] unsent = unsentFolder.listFiles();

        layout = new FeedbackLayout(this, (FeedbackOptions) feedbackData.get(FeedbackKeys.FEEDBACK_OPTIONS),
                (String) feedbackData.get(FeedbackKeys.TESTER_EMAIL), (Bitmap) feedbackData.get(FeedbackKeys.SCREENSHOT),
                this, unsent.length);
        setContentView(layout);

        // Resends start after the form is shown; a file that can't be read is logged and left in
        // place.
        for (File file : unsent) {
            try {
                Map params = (Map) FileUtils.readObject(file.getAbsolutePath());
                Request request = new Request();
                for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry param = (Map.Entry) it.next();
                    request.put((String) param.getKey(), param.getValue());
                }
                client().postFeedback(request, new FileCrashReport(file.getAbsolutePath()));
            } catch (Exception e) {
                Log.w(LogTags.TAG, "Can't read unsent feedback " + file, e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also cleared on a configuration change; onCreate of the new instance sets it again.
        isOpen = false;
        // Only when finishing: a screen recreated after a configuration change still needs the
        // map.
        if (isFinishing()) {
            BundleManager.getInstance().remove(getIntent().getIntExtra(FeedbackKeys.BUNDLE_ID, -1));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawing board and only leaves the screen when no drawing is shown.
        if (layout != null && layout.isDrawingVisible()) {
            layout.cancelDrawing();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onEditScreenshot(View view) {
        layout.showDrawing();
    }

    @Override
    public void onDrawingCancelled() {
        layout.cancelDrawing();
    }

    @Override
    public void onDrawingDone() {
        layout.saveDrawing();
    }

    @Override
    public void onClose() {
        layout.dismiss();
        finish();
    }

    /**
     * An empty email, when its field is shown, or an empty text is not sent: that field takes the
     * focus.
     */
    @Override
    public void onSend() {
        String email = layout.getEmailField().getText().toString().trim();
        String text = layout.getFeedbackField().getText().toString().trim();
        if (email.isEmpty() && ((FeedbackOptions) feedbackData.get(FeedbackKeys.FEEDBACK_OPTIONS)).isEmailFieldVisible()) {
            layout.focusEmail();
            return;
        }
        if (text.isEmpty()) {
            layout.focusFeedback();
            return;
        }

        Request request = new Request();
        for (String key : BUNDLE_FIELDS) {
            request.put(key, feedbackData.get(key));
        }
        Map attributes = (Map) feedbackData.get(USER_ATTRIBUTES);
        // Sent as a JSONObject; a missing map is put as null.
        request.put(USER_ATTRIBUTES, attributes == null ? null : new JSONObject(attributes));
        // The session's elapsed time goes out as the timestamp.
        request.put("timestamp", feedbackData.get(ELAPSED_TIME));
        request.put("email", email);
        request.put("text", text);
        // A hidden screenshot is not sent; a failed JPEG encoding puts null.
        if (!layout.isScreenshotHidden() && layout.getScreenshot() != null) {
            byte[] jpeg = BitmapUtils.toJpegBytes(layout.getScreenshot(), BitmapUtils.DEFAULT_JPEG_QUALITY);
            request.put("screenshot", jpeg == null ? null : Base64.encodeToString(jpeg, Base64.NO_WRAP));
        }

        // Named by the current time in ms, e.g. 123456.feedback.
        File file = new File(new File(getFilesDir(), UNSENT_FOLDER), System.currentTimeMillis() + ".feedback");
        // Kept before posting, so an undelivered feedback is sent again on a later opening; if
        // keeping fails it is still posted.
        if (!FileUtils.tryWriteObject(file, request.getParams())) {
            Log.w(LogTags.TAG, "Can't keep feedback in " + file);
        }
        client().postFeedback(request, new FileCrashReport(file.getAbsolutePath()));

        layout.dismiss();
        finish();
    }

    /**
     * The client comes from the session's data map; this screen makes none.
     */
    private EndpointClient client() {
        return (EndpointClient) feedbackData.get(FeedbackKeys.ENDPOINT_CLIENT);
    }
}
