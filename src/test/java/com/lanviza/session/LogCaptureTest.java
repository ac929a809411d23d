package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.VendorService;

/**
 * Log capture through SessionManager with the `logcat` option; the log comes from stubs/logcat,
 * which must be first on PATH, printing the file named by LOGCAT_STUB_FILE (surefire sets both).
 * In package com.lanviza.session for the package-private listener and fields.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {

    @Test
    public void acceptedLinesBecomeLogEventsAndSecureViewIdHidesView() throws Exception {
        String file = System.getenv("LOGCAT_STUB_FILE");
        assertNotNull("LOGCAT_STUB_FILE and PATH=stubs:... must be set for the test JVM", file);
        // The libc line is dropped by the built-in filter, the SECRET line by the app's filter,
        // and the secure-viewid line becomes no event. Three lines remain.
        Files.write(Paths.get(file), ("D/MyApp: first line\n"
                + "E/Net: HTTP (404): not found\n"
                + "E/libc: dropped by the built-in filter\n"
                + "W/MyApp: dropped by the app SECRET\n"
                + "I/lanviza-secure-viewid: 4242\n"
                + "I/MyApp: second line\n").getBytes());
        VendorService service = new VendorService(0, "logcat", "app-token");
        service.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Points the SDK at the local service before begin.
            app.getSharedPreferences("lanviza.endpoint", 0).edit().putString("endpoint", service.getUrl()).commit();
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
            SessionManager manager = new SessionManager();
            manager.setLogEventFilter((level, tag, message) -> !message.contains("SECRET"));
            manager.begin(app, "app-token");

            List<JSONObject> logs = new ArrayList<>();
            // Tries for up to 60 s. Each pass flushes the queue and rebuilds the list, since the
            // service keeps every event sent.
            for (long end = System.currentTimeMillis() + 60000; logs.size() < 3 && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                manager.eventQueue.flush();
                logs.clear();
                for (String token : service.sessionTokens()) {
                    for (String event : service.events(token)) {
                        JSONObject json = new JSONObject(event);
                        // Level V events are left out, so only lines from the file are counted.
                        if (json.getInt("type") == 1 && !json.getJSONObject("values").getString("level").equals("V")) {
                            logs.add(json);
                        }
                    }
                }
            }
            assertEquals(3, logs.size());
            assertEquals("D MyApp first line", describe(logs.get(0)));
            assertEquals("E Net HTTP (404): not found", describe(logs.get(1)));
            assertEquals("I MyApp second line", describe(logs.get(2)));
            double first = logs.get(0).getDouble("timestamp");
            // Seconds since start: not negative, and rising with the line order.
            assertTrue(first >= 0 && first < logs.get(2).getDouble("timestamp"));

            View view = new View(app);
            view.setId(4242);
            // The secure-viewid line marked id 4242 as hidden.
            assertTrue(manager.sessionCallbacks.getViewFilter().shouldHide(view));
            manager.endSession();
        } finally {
            service.stop();
        }
    }

    @Test
    public void timestampIsSecondsSinceStartInMicrosKeepingOrder() {
        SessionManager.LogEventListener listener = new SessionManager().new LogEventListener();
        // (11500 − 10000) / 1000 = 1.5 s.
        assertEquals(1.5, listener.computeTimestamp(11500, 10000), 1e-9);
        // more lines in the same millisecond: one microsecond each
        assertEquals(1.500001, listener.computeTimestamp(11500, 10000), 1e-9);
        assertEquals(1.500002, listener.computeTimestamp(11500, 10000), 1e-9);
        // another millisecond resets the count
        assertEquals(1.501, listener.computeTimestamp(11501, 10000), 1e-9);
        // The count only compares with the last millisecond seen, so returning to 11500 starts
        // again at 1.5.
        assertEquals(1.5, listener.computeTimestamp(11500, 10000), 1e-9);
    }

    private static String describe(JSONObject event) throws Exception {
        JSONObject values = event.getJSONObject("values");
        return values.getString("level") + " " + values.getString("tag") + " " + values.getString("text");
    }
}
