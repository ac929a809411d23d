package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.LanviZa;
import com.lanviza.ServiceTestCase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Crashes and logged throwables of an app that records with LanviZa reach the service.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashJobTest extends ServiceTestCase {

    /**
     * Taken at construction and put back after each test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<String> passedOn = new ArrayList<>();

    @After
    public void restore() throws Exception {
        LanviZa.stop();
        SessionGuard.uninstall();
        Thread.setDefaultUncaughtExceptionHandler(original);
        // Clears the guard's handling flag, so the next test's first crash is reported.
        CrashRulesTest.reset(SessionGuard.class);
    }

    @Test
    public void crashesAndThrowablesReachTheService() throws Exception {
        // Stands in for the app's own handler, to show every crash is passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error.getMessage()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Before the service has started the session: posted as a crash without session.
        LanviZa.begin(activity, APP_TOKEN);
        // The crash comes before the session exists, so it goes out as a crash post, not under a
        // token.
        crash("early");
        waitFor(() -> service.crashPosts().size() == 1);
        assertTrue(service.crashPosts().get(0).get("stackTrace").contains("early"));
        waitFor(() -> LanviZa.getSessionUrl() != null);
        String token = service.sessionTokens().get(0);

        // Six are logged but only five reach the service: the cap.
        for (int i = 0; i < 6; i++) {
            LanviZa.logThrowable(new RuntimeException("logged" + i));
        }
        waitFor(() -> count(service.events(token), "logged") == 5);

        // In the session: sent with its token, and the saved trace goes once it is sent.
        crash("boom");
        // Waits for both the report and the removal of its saved trace.
        waitFor(() -> service.crashes(token).size() == 1 && traces().length == 0);
        assertTrue(service.crashes(token).get(0).get("data").contains("boom"));

        // With the service down the trace stays on disk, and is sent at the next start.
        service.stop();
        crash("offline");
        // Checked right after the crash, so the trace is on disk by the time the crashed thread
        // ends.
        assertEquals(1, traces().length);
        // Waits for the failed send so the restart does not race it.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("method=addCrash failed")));
        LanviZa.stop();
        service.start();
        app.getSharedPreferences("lanviza.endpoint", 0).edit().putString("endpoint", service.getUrl()).commit();
        LanviZa.begin(activity, APP_TOKEN);
        // Sent under the earlier session's token, taken from the saved trace.
        waitFor(() -> service.crashes(token).size() == 2 && traces().length == 0);
        assertTrue(service.crashes(token).get(1).get("data").contains("offline"));
        assertEquals(List.of("early", "boom", "offline"), passedOn);
        // Gives late events time to arrive, then checks the count is still five.
        Thread.sleep(500);
        assertEquals(5, count(service.events(token), "logged"));
    }

    /** A thread dies of an uncaught exception; the guard then stays ready for the next one. */
    private static void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
        // Real crashes end the process; resetting lets the next crash in this process be reported.
        CrashRulesTest.reset(SessionGuard.class);
    }

    private static String[] traces() {
        return RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.startsWith("lanviza-stacktrace"));
    }

    private static int count(List<String> events, String text) {
        int n = 0;
        for (String event : events) {
            n += event.contains(text) ? 1 : 0;
        }
        return n;
    }
}

