package com.lanviza.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.ServiceTestCase;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.feedback.CircleButton;
import com.lanviza.activities.feedback.DrawingListener;
import com.lanviza.activities.feedback.DrawingToolbarView;
import com.lanviza.activities.feedback.FeedbackLayout;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.session.SessionManager;
import com.lanviza.views.BundleManager;
import com.lanviza.views.FeedbackKeys;
import com.lanviza.views.FileUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Feedback through SessionManager against the stand-in: shake, prompt, the screen, drawing,
 * sending and the unsent feedback kept for later; then the shake limit and the form's rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest extends ServiceTestCase {

    /**
     * Shake detection listens on this manager; the accelerometer must be added to it before
     * begin() so the session finds a sensor to register on.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<Activity> host;
    private SessionManager manager;
    /**
     * Sensor timestamps in nanoseconds, kept across shakes so every sample is later than the one
     * before.
     */
    private long clock;

    @Test
    public void shakeDrawAndSendReachesSessionAndUnsentOneIsSentLater() throws Exception {
        // The first session token the service received; feedback is looked up under it.
        String token = begin();
        shake();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(FeedbackKeys.DIALOG_MESSAGE, shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityController<ProvideFeedbackActivity> screen = openScreen();
        FeedbackLayout layout = layoutOf(screen.get());
        assertNotNull(layout.getScreenshot());

        layout.getEmailField().setText("tester@example.com");
        screen.get().onSend();
        // An email alone is not enough: with the feedback text empty the screen stays open.
        assertFalse("an empty text is not sent", screen.get().isFinishing());

        // Opens the drawing board; idling lets it lay out before its children are looked up.
        screen.get().onEditScreenshot(null);
        idle();
        // These child indices follow the layout's view order: the board is the layout's second
        // child, its toolbar the board's first, the drawing view the second child of the board's
        // second child. Reordering those views breaks the lookups.
        ViewGroup board = (ViewGroup) layout.getChildAt(1);
        ViewGroup toolbar = (ViewGroup) board.getChildAt(0);
        // Pressing a swatch selects its color, as the swatch test shows.
        toolbar.getChildAt(2).setPressed(true); // the red swatch
        View drawing = ((ViewGroup) board.getChildAt(1)).getChildAt(1);
        // A horizontal red stroke along y = 30 from x = 10 to x = 70.
        touch(drawing, MotionEvent.ACTION_DOWN, 10, 30);
        touch(drawing, MotionEvent.ACTION_MOVE, 40, 30);
        touch(drawing, MotionEvent.ACTION_UP, 70, 30);
        toolbar.getChildAt(5).performClick(); // Eraser
        // A vertical eraser stroke at x = 60 that crosses the red line at (60, 30).
        touch(drawing, MotionEvent.ACTION_DOWN, 60, 10);
        touch(drawing, MotionEvent.ACTION_MOVE, 60, 50);
        touch(drawing, MotionEvent.ACTION_UP, 60, 50);
        toolbar.getChildAt(6).performClick(); // Done
        layout.getFeedbackField().setText("The button is broken");
        screen.get().onSend();
        assertTrue(screen.get().isFinishing());
        close(screen);

        // Sending runs in the background, so the test polls the service.
        waitFor(() -> service.feedback(token).size() == 1);
        Map<String, String> feedback = service.feedback(token).get(0);
        assertEquals("The button is broken", feedback.get("text"));
        assertEquals("tester@example.com", feedback.get("email"));
        // The screenshot arrives as Base64 JPEG. JPEG is lossy, so isRed checks ranges, not exact
        // values.
        byte[] jpeg = Base64.decode(feedback.get("screenshot"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // (40, 30) lies on the red stroke and away from the eraser at x = 60.
        assertTrue("the red stroke is in the image", isRed(image.getPixel(40, 30)));
        assertFalse("the eraser took it off here", isRed(image.getPixel(60, 30)));

        // With the service down the send fails and the feedback stays in the files directory.
        // stopSessionRecording then starts the feedback screen that openScreen expects.
        service.stop();
        manager.stopSessionRecording();
        screen = openScreen();
        layout = layoutOf(screen.get());
        layout.getEmailField().setText("tester@example.com");
        layout.getFeedbackField().setText("Sent while offline");
        screen.get().onSend();
        close(screen);
        // Real sleeps between idles give the background send time to fail before the service comes
        // back: 20 × 25 ms = 500 ms.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }

        service.start();
        // A second stopSessionRecording starts a new feedback screen, which resends what was kept.
        manager.stopSessionRecording();
        screen = openScreen();
        // The screen reports the kept feedback before it is resent.
        assertTrue(hasText(screen.get().getWindow().getDecorView(), "There is 1 unsent feedback"));
        waitFor(() -> service.feedback(token).size() == 2);
        assertEquals("Sent while offline", service.feedback(token).get(1).get("text"));
        // Once the kept feedback is delivered, its file is deleted and the directory is left
        // empty.
        waitFor(() -> new File(app.getFilesDir(), "lanviza_feedback").list().length == 0);
        close(screen);
    }

    @Test
    public void promptsStopAtMaxShakesAndPauseGivesOneBack() throws Exception {
        begin();
        shake();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        // A shake while a prompt shows opens no new dialog.
        shake();
        assertSame("no second prompt while one shows", first, ShadowAlertDialog.getLatestAlertDialog());

        // Pausing the host dismisses the prompt; resuming shows it again as a new dialog.
        host.pause();
        assertFalse(first.isShowing());
        host.resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // After the prompt lost to the pause is shown again, one more shake still prompts before
        // the limit of two is reached.
        shake();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(again, second);
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        shake();
        assertSame("the limit is reached", second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void browserUrlGetsTheSessionUrlAndAnUndeclaredScreenOffersNoFeedback() throws Exception {
        begin();
        // With a browser URL set, stopSessionRecording opens that URL with the session URL as the
        // sessionUrl query parameter, not the feedback screen.
        manager.setFeedbackOptions(new FeedbackOptions.Builder().setBrowserUrl("https://feedback.example/form").build());
        manager.stopSessionRecording();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(manager.getSessionUrl(), intent.getData().getQueryParameter("sessionUrl"));
        manager.endSession();

        // With the feedback activity no longer declared, a new session starts nothing on
        // stopSessionRecording.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ProvideFeedbackActivity.class));
        manager = new SessionManager();
        manager.begin(host.get(), APP_TOKEN);
        waitFor(() -> manager.getSessionUrl() != null);
        manager.stopSessionRecording();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void formNeedsEmailAndTextAndSendsOnlyTickedScreenshot() throws Exception {
        ActivityController<ProvideFeedbackActivity> screen = screenWith(new FeedbackOptions.Builder().build());
        FeedbackLayout layout = layoutOf(screen.get());
        layout.getFeedbackField().setText("text");
        screen.get().onSend();
        // A missing email moves focus to the email field and keeps the screen open.
        assertTrue(layout.getEmailField().isFocused());
        layout.getEmailField().setText("a@b.c");
        // Text that is only whitespace counts as empty.
        layout.getFeedbackField().setText("  ");
        screen.get().onSend();
        assertTrue(layout.getFeedbackField().isFocused());
        assertFalse(screen.get().isFinishing());

        screen.get().onEditScreenshot(null);
        assertTrue(layout.isDrawingVisible());
        screen.get().onBackPressed();
        assertFalse("Back leaves the drawing first", layout.isDrawingVisible());
        assertFalse(screen.get().isFinishing());

        // The screenshot is attached by default; this unticks it, and the checkbox is found by its
        // content description.
        findView(layout, "Attach screenshot checkbox").performClick();
        layout.getFeedbackField().setText("text");
        screen.get().onSend();
        assertTrue(screen.get().isFinishing());
        Map kept = keptFeedback();
        // "s1" is the token screenWith puts in the data.
        assertEquals("s1", kept.get("sessionToken"));
        assertEquals("a@b.c", kept.get("email"));
        assertFalse(kept.containsKey("screenshot"));
        screen.pause().stop().destroy();

        // With the email field hidden, an email is not required.
        screen = screenWith(new FeedbackOptions.Builder().setEmailFieldVisible(false).build());
        layoutOf(screen.get()).getFeedbackField().setText("no email needed");
        screen.get().onSend();
        assertTrue(screen.get().isFinishing());
        assertTrue(keptFeedback().containsKey("screenshot"));
        screen.pause().stop().destroy();
    }

    @Test
    public void readingKeptFeedbackClosesItsFile() throws Exception {
        // Writes a kept feedback file, reads it back, then checks that no open descriptor of this
        // process still resolves to that file.
        File kept = new File(app.getFilesDir(), "1.feedback");
        assertTrue(FileUtils.tryWriteObject(kept, new HashMap()));
        FileUtils.readObject(kept.getPath());
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(kept.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void swatchesSwitchAndEraserFreesTheColor() {
        List<String> calls = new ArrayList<>();
        DrawingToolbarView toolbar = new DrawingToolbarView(app, new DrawingListener() {
            public void onColorSelected(int color) { calls.add("color " + Integer.toHexString(color)); }
            public void onEraserSelected() { calls.add("eraser"); }
            public void onCancel() { calls.add("cancel"); }
            public void onDone() { calls.add("done"); }
        });
        CircleButton black = (CircleButton) toolbar.getChildAt(1);
        CircleButton red = (CircleButton) toolbar.getChildAt(2);
        black.setPressed(true);
        red.setPressed(true);
        red.setPressed(true);
        black.setPressed(true);
        toolbar.getChildAt(5).performClick();
        black.setPressed(true);
        assertEquals(List.of("color ffff0000", "color ff000000", "eraser", "color ff000000"), calls);
    }

    @Override
    protected String options() {
        // Shake detection on, with at most two feedback prompts.
        return "shake,max-shakes-allowed=2";
    }

    @After
    public void endSession() {
        // Null when the test never called begin().
        if (manager != null) {
            manager.endSession();
        }
    }

    private String begin() throws Exception {
        shadowOf(sensors).addSensor(accelerometer);
        host = Robolectric.buildActivity(Activity.class).setup();
        View content = new View(host.get());
        // A plain white screen keeps the red stroke and the erased gap unambiguous in the
        // screenshot.
        content.setBackgroundColor(Color.WHITE);
        host.get().setContentView(content);
        idle();
        manager = new SessionManager();
        manager.begin(host.get(), APP_TOKEN);
        // The session is ready once the service has a token and a listener is on the sensor
        // manager.
        waitFor(() -> !service.sessionTokens().isEmpty() && !shadowOf(sensors).getListeners().isEmpty());
        return service.sessionTokens().get(0);
    }

    /** Eight samples 50 ms apart, far above the threshold: one shake. */
    private void shake() {
        for (int i = 0; i < 8; i++) {
            // 50 ms = 50,000,000 ns, so one shake's eight samples span 400 ms.
            clock += 50_000_000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {20, 20, 20}).setTimestamp(clock).build());
        }
        idle();
    }

    private ActivityController<ProvideFeedbackActivity> openScreen() {
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The host is paused the way the system pauses it when another activity comes on top.
        host.pause();
        ActivityController<ProvideFeedbackActivity> screen = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
        idle();
        return screen;
    }

    private void close(ActivityController<ProvideFeedbackActivity> screen) {
        // Pause the screen, resume the host, then stop and destroy the screen: the order the
        // system uses when going back.
        screen.pause();
        host.resume();
        screen.stop().destroy();
    }

    private ActivityController<ProvideFeedbackActivity> screenWith(FeedbackOptions options) {
        Map data = new HashMap();
        data.put(FeedbackKeys.FEEDBACK_OPTIONS, options);
        data.put(FeedbackKeys.ENDPOINT_CLIENT, new EndpointClient("http://127.0.0.1:1/services/"));
        data.put(FeedbackKeys.SESSION_TOKEN, "s1");
        data.put(FeedbackKeys.SCREENSHOT, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        // Idling advances the clock 100 ms, so each kept file gets a different name and
        // keptFeedback can pick the newest.
        idle(); // the kept files are named by the time
        Intent intent = new Intent(app, ProvideFeedbackActivity.class)
                .putExtra(FeedbackKeys.BUNDLE_ID, BundleManager.getInstance().register(data));
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
    }

    /** The newest kept feedback; the dead endpoint never takes one. */
    private Map keptFeedback() throws Exception {
        File newest = null;
        for (File file : new File(app.getFilesDir(), "lanviza_feedback").listFiles()) {
            // The newest file is the one whose name sorts last.
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return (Map) FileUtils.readObject(newest.getAbsolutePath());
    }

    private static FeedbackLayout layoutOf(Activity screen) {
        return (FeedbackLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        // The arguments are downTime, eventTime, action, x, y and metaState.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 180 && Color.green(pixel) < 90;
    }

    private static boolean hasText(View view, String text) {
        return findView(view, text) != null;
    }

    /** The view whose text or content description is the given one. */
    private static View findView(View view, String text) {
        // A null content description becomes the string "null" here instead of throwing.
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Advances the paused main looper 100 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
