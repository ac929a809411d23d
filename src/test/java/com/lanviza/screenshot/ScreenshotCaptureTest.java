package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.ServiceTestCase;
import com.lanviza.lifecycle.ActivityProvider;
import com.lanviza.lifecycle.Session;
import com.lanviza.lifecycle.SessionModule;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.request.Callback;
import com.lanviza.options.Options;
import com.lanviza.session.SessionManager;
import com.lanviza.session.SessionRecorder;
import com.lanviza.views.ViewNode;
import com.lanviza.views.ViewTreeUtils;
import com.lanviza.views.WindowCallbackWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Screen capture: screenshots, view tree, text and input reach the service stand-in with hidden
 * views masked; then the capture's skip rules and the engine's masking.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotCaptureTest extends ServiceTestCase {

    /** Text (slow to draw while drawDelay is set), a view to hide and a button, each on its own solid colour. */
    public static class ScreenActivity extends Activity {
        /**
         * Written by the test thread and read by draw on whichever thread draws; volatile lets the
         * reset in the finally block reach that thread. Static, so it applies to every instance.
         */
        static volatile long drawDelay;
        LinearLayout layout;
        TextView text;
        TextView secret;
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            text = add(new TextView(this) {
                @Override
                public void draw(Canvas canvas) {
                    // Busy-waits drawDelay ms on the wall clock, not Robolectric's paused clock,
                    // so a capture that draws this view really takes that long. At 0 the loop is
                    // skipped.
                    for (long end = System.currentTimeMillis() + drawDelay; System.currentTimeMillis() < end; ) {
                        Thread.yield();
                    }
                    super.draw(canvas);
                }
            }, "Visible text", Color.RED);
            secret = add(new TextView(this), "Secret text", Color.GREEN);
            // The id lets a filter hide the view by id, as addViewId does in the masking test.
            secret.setId(View.generateViewId());
            button = add(new Button(this), "Press", Color.BLUE);
            setContentView(layout);
        }

        <T extends TextView> T add(T view, String label, int color) {
            view.setText(label);
            view.setBackgroundColor(color);
            // Every row is full width and 60 px tall, so the rows sit at y 0–60, 60–120, 120–180
            // and so on.
            layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
            return view;
        }
    }

    @Override
    protected String options() {
        // Turns on screenshots, the view tree and text on screen, which the first test looks for
        // in the events.
        return "video,viewtree,text-on-screen";
    }

    @Test
    public void screenReachesTheServiceAsANewUserWould() throws Exception {
        SessionManager manager = new SessionManager();
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // Tracked before begin, so even the first screenshot masks it.
        manager.trackView(activity.secret);
        manager.begin(activity, APP_TOKEN);

        waitFor(() -> !service.sessionTokens().isEmpty());
        String token = service.sessionTokens().get(0);
        waitFor(() -> !service.screenshots(token).isEmpty());
        byte[] jpeg = service.screenshots(token).get(0);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertColor(Color.RED, shot, activity.text);
        // Masked to black, although its background is green.
        assertColor(Color.BLACK, shot, activity.secret);
        assertColor(Color.BLUE, shot, activity.button);
        // The first upload carries seq 1.
        assertEquals("1", service.screenshotHeaders(token).get(0).get("seq"));

        // The screen does not change: later captures are not uploaded.
        idle(2500);
        assertEquals(1, service.screenshots(token).size());

        // Input is only recorded once the window callback is wrapped; touches sent earlier would
        // be lost.
        waitFor(() -> activity.getWindow().getCallback() instanceof WindowCallbackWrapper);
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // (40, 30) lies in the first row; the events loop matches these coordinates.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 30, 0));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        manager.endSession();
        waitFor(() -> hasSystemEvent(token, 19));
        String events = String.join("\n", service.events(token));
        boolean tree = false;
        boolean texts = false;
        boolean touch = false;
        boolean key = false;
        for (String event : service.events(token)) {
            // The hidden view's text must be in no event at all, whatever its type.
            assertFalse(event, event.contains("Secret text"));
            JSONObject json = new JSONObject(event);
            JSONObject values = json.getJSONObject("values");
            int type = json.getInt("type");
            tree |= type == 23 && values.toString().contains("Visible text");
            texts |= type == 28 && values.getJSONArray("textOnScreen").toString().contains("Press");
            // Within type 3 events, t tells a touch (0) from a key (1).
            touch |= type == 3 && values.optInt("t") == 0 && values.optInt("x") == 40 && values.optInt("y") == 30;
            key |= type == 3 && values.optInt("t") == 1 && values.optInt("kc") == KeyEvent.KEYCODE_A;
        }
        assertTrue(events, tree && texts && touch && key);
    }

    @Test
    public void skipsInactiveBlankAndUnchangedFramesAndReportsSlowCaptures() throws Exception {
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        Options options = new Options();
        // Interval 0 lets the test drive capture ticks back to back with run().
        options.setScreenshotInterval(0);
        SessionRecorder recorder = new SessionRecorder();
        ViewFilter filter = new ViewFilter();
        boolean[] active = {false};
        // Answers only isActive, getRecorder and getViewFilter, and null for all else. The
        // one-element array lets the test flip isActive from outside the lambda.
        Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class[] {Session.class},
                (proxy, method, args) -> method.getName().equals("isActive") ? active[0]
                        : method.getName().equals("getRecorder") ? recorder
                        : method.getName().equals("getViewFilter") ? filter : null);
        List<Bitmap> uploads = Collections.synchronizedList(new ArrayList<>());
        List<Long> slow = Collections.synchronizedList(new ArrayList<>());
        ScreenshotCapture capture = new ScreenshotCapture(null, options, session,
                new ActivityProvider(activity, new SessionModule() { }), new ScreenshotCapture.CaptureListener() {
                    public void onCaptureFailed() { }

                    public void onCaptureSent(int bytes) { }

                    public void onIntervalMeasured(long millis) {
                        slow.add(millis);
                    }
                });
        // uploadScreenshot is overridden, so the URL is never contacted. Decoding each upload lets
        // the test check its height and colours.
        capture.setRestClient(new EndpointClient("http://127.0.0.1:1/") {
            @Override
            public void uploadScreenshot(Map headers, byte[] jpeg, Callback callback) {
                uploads.add(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
                callback.onSuccess("{}");
            }
        });
        View decor = activity.getWindow().getDecorView();

        // One tick on an inactive session: nothing may be uploaded.
        capture.run();
        idle(300);
        assertEquals("inactive session", 0, uploads.size());
        active[0] = true;
        waitFor(() -> run(capture, uploads.size() == 1));
        // A fresh recorder bitmap shows a tick ran, but its frame matches the uploaded one and is
        // not sent again.
        recorder.setScreenshot(null);
        waitFor(() -> run(capture, recorder.captureBitmap() != null));
        // A blank bitmap handed in directly is not uploaded either.
        capture.submitBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        idle(300);
        assertEquals("unchanged or blank", 1, uploads.size());

        // A raw GL frame is converted once; the next drawn frame is uploaded, not the old raw one.
        Field engine = ScreenshotCapture.class.getDeclaredField("detector");
        engine.setAccessible(true);
        ((CaptureEngine) engine.get(capture)).captureUnityPlayer(activity.layout);
        waitFor(() -> uploads.size() == 2);
        Bitmap raw = uploads.get(1);
        assertEquals(activity.layout.getHeight(), raw.getHeight());
        // Upload and recorder bitmap must both be converted. y 30 falls in the red first row and y
        // 150 in the blue third row.
        for (Bitmap converted : new Bitmap[] {raw, recorder.captureBitmap()}) {
            assertColor(Color.RED, converted, 200, 30);
            assertColor(Color.BLUE, converted, 200, 150);
        }
        // The next tick draws the decor again, so the upload has the decor's height.
        waitFor(() -> run(capture, uploads.size() == 3));
        assertEquals(decor.getHeight(), uploads.get(2).getHeight());

        // 2100 ms per draw is past the 2000 ms the assertion needs. slow stayed empty through the
        // earlier fast ticks. The text change makes the frame differ, so the view is drawn.
        ScreenActivity.drawDelay = 2100;
        try {
            activity.text.setText("Changed");
            waitFor(() -> run(capture, !slow.isEmpty()));
            assertTrue(slow.get(0) > 2000);
        } finally {
            // Reset in finally so a failure does not slow later tests; stopThread ends the capture
            // thread.
            ScreenActivity.drawDelay = 0;
            capture.stopThread();
        }
    }

    @Test
    public void masksHiddenViewsAndLeavesTheirTextOut() {
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        EditText input = activity.add(new EditText(activity), "Typed", Color.MAGENTA);
        FrameLayout box = new FrameLayout(activity);
        Button inner = activity.add(new Button(activity), "Inner", Color.YELLOW);
        // The button is moved into a FrameLayout, so its masking can only come from tracking the
        // parent box.
        activity.layout.removeView(inner);
        box.addView(inner);
        activity.layout.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60));
        // Lays out the new rows so their sizes and screen positions are set before capture.
        ShadowLooper.idleMainLooper();
        ViewFilter filter = new ViewFilter();
        filter.addViewId(activity.secret.getId());
        filter.addTrackedView(box);
        // Slots: bitmap, text on screen, view tree.
        Object[] frame = new Object[3];
        CaptureEngine engine = new CaptureEngine(new CaptureCallback() {
            public void onFrame(Bitmap bitmap, ViewNode viewNodes, Set textOnScreen, List ads) {
                frame[0] = bitmap;
                frame[1] = textOnScreen;
                frame[2] = viewNodes;
            }

            public SurfaceHolder onSurface(SurfaceHolder holder) {
                return null;
            }

            public void onRawFrame(Frame raw, long millis) { }
        });
        engine.setTextCaptureEnabled(true);
        engine.setMaskingEnabled(true);
        View decor = activity.getWindow().getDecorView();
        engine.capture(decor.getWidth(), decor.getHeight(), filter, List.of(decor));
        Bitmap shot = (Bitmap) frame[0];
        assertColor(Color.RED, shot, activity.text);
        assertColor(Color.BLACK, shot, activity.secret);
        // With masking on, input fields are blacked out, yet their text ("Typed") is still
        // collected.
        assertColor(Color.BLACK, shot, input);
        // Masked because its tracked parent is; touches on it are ignored for the same reason.
        assertColor(Color.BLACK, shot, inner);
        Set texts = (Set) frame[1];
        assertTrue(texts.toString(), texts.containsAll(Set.of("Visible text", "Press", "Typed")));
        assertFalse(texts.contains("Secret text") || texts.contains("Inner"));
        // Text capture alone does not build the tree.
        assertNull("no tree unless asked", frame[2]);
        assertTrue(filter.shouldIgnoreTouch(inner));
        assertFalse(filter.shouldIgnoreTouch(activity.text) || filter.shouldIgnoreTouch(null));

        engine.setMaskingEnabled(false);
        engine.capture(decor.getWidth(), decor.getHeight(), filter, List.of(decor));
        assertColor(Color.MAGENTA, (Bitmap) frame[0], input);
        // Still black with masking off: hiding by id does not depend on it.
        assertColor(Color.BLACK, (Bitmap) frame[0], activity.secret);
        // A window that cannot be drawn still gives a frame, so capture never stalls.
        engine.capture(0, 0, filter, List.of(decor));
        // The frame still arrives, with a null bitmap.
        assertNull(frame[0]);
    }

    @Test
    public void numberPasswordsStayOutOfTheTreeTextsAndTapLabels() {
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        activity.text.setText("1234");
        // A number-password input type is enough to keep the text out, even on a plain TextView.
        activity.text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Set texts = new HashSet();
        View decor = activity.getWindow().getDecorView();
        // buildTree adds the visible texts to the given set.
        ViewTreeUtils.buildTree(List.of(decor), new ViewFilter(), decor.getWidth(), decor.getHeight(), texts);
        assertTrue(texts.toString(), texts.contains("Press") && !texts.contains("1234"));
        assertNull(ViewTreeUtils.getViewText(activity.text));
    }

    /** Paints its content cyan; a subclass of it need not declare onDraw again. */
    public static class Web extends WebView {
        public Web(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.CYAN);
        }
    }

    @Test
    public void overlayDrawsWebViewSubclasses() {
        WebOverlayView overlay = new WebOverlayView(app);
        // The empty anonymous subclass declares no onDraw of its own, so the overlay must use the
        // one on a superclass.
        overlay.setWebView(new Web(app) { });
        Bitmap shot = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(shot));
        assertColor(Color.CYAN, shot, 5, 5);
    }

    private static void assertColor(int expected, Bitmap shot, View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Samples at three quarters of the width and half the height, right of the label, where
        // only the background shows. On a 480 px row at y 0 that is (360, 30).
        assertColor(expected, shot, loc[0] + view.getWidth() * 3 / 4, loc[1] + view.getHeight() / 2);
    }

    private static void assertColor(int expected, Bitmap shot, int x, int y) {
        int pixel = shot.getPixel(x, y);
        // Each channel may be off by up to 39, which absorbs JPEG compression.
        assertTrue(Integer.toHexString(pixel) + " at " + x + "," + y, Math.abs(Color.red(pixel) - Color.red(expected)) < 40
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
    }

    /** Runs a capture tick until the condition holds. */
    private static boolean run(ScreenshotCapture capture, boolean done) {
        // Ticks only while the condition is false. Returning done lets waitFor repeat the tick
        // until it holds.
        if (!done) {
            capture.run();
        }
        return done;
    }
}
