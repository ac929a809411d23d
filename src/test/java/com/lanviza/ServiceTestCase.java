package com.lanviza;

import android.Manifest;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.VendorService;

/**
 * A test against the in-process service stand-in: the SDK's endpoint setting points at it and the
 * app holds the permissions the system grants at install.
 */
public abstract class ServiceTestCase {

    public static final String APP_TOKEN = "app-token";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected VendorService service;

    protected String options() {
        return "";
    }

    @Before
    public void startService() throws Exception {
        service = new VendorService(0, options(), APP_TOKEN);
        service.start();
        app.getSharedPreferences("lanviza.endpoint", 0).edit().putString("endpoint", service.getUrl()).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs the main looper, where the SDK's answers arrive, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds of wall time.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Callbacks posted to the main thread run only here; without it the condition may
            // never turn true.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, as a device's would. */
    public static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The events the stand-in holds for a session, parsed. */
    protected List<JSONObject> events(String token) {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (String event : service.events(token)) {
                events.add(new JSONObject(event));
            }
        } catch (JSONException e) {
            // Unchecked, so callers and lambdas need not declare JSONException.
            throw new IllegalStateException(e);
        }
        return events;
    }

    /** Whether a session's events include the system event (type 16) of a kind, e.g. 19: stopped. */
    protected boolean hasSystemEvent(String token, int kind) {
        return events(token).stream().anyMatch(e -> e.optInt("type") == 16 && e.optJSONObject("values").optInt("type") == kind);
    }
}
