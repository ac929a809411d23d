package com.lanviza.example;

import android.app.Application;
import android.content.Context;

import com.lanviza.LanviZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the example host app on Robolectric, as a device would: points the SDK's endpoint setting
 * at the service given by -Dlanviza.endpoint, opens ExampleActivity, waits for the session and
 * stops it after -Dlanviza.seconds. Start it with: mvn test -Dtest=ExampleHost
 * -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // What the system grants at install for the normal permissions the manifest asks for.
        Shadows.shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_WIFI_STATE");
        // Written before the activity is built, so the SDK finds this endpoint when begin runs;
        // commit rather than apply finishes the write first.
        app.getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE).edit()
                .putString("endpoint", System.getProperty("lanviza.endpoint", "http://127.0.0.1:8089/services/"))
                .commit();

        Robolectric.buildActivity(ExampleActivity.class).setup();

        // Long.getLong reads the system property; the default of 10 gives a run of 10 000 ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("lanviza.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // Robolectric holds tasks posted to the main looper until it is idled; the sleep gives
            // other threads time to progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println(LanviZa.getSessionUrl() == null ? "No session was started" : "Stopping " + LanviZa.getSessionUrl());
        LanviZa.stop();
        // Leaves 2 s for work that stop may start on other threads before the test ends.
        Thread.sleep(2000);
    }
}
