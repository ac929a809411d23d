package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanviza.ServiceTestCase;
import com.lanviza.crash2.ExceptionReporter;
import com.lanviza.lifecycle.Session;
import com.lanviza.network.client.ClientFactory;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.request.Request;
import com.lanviza.session.SessionRecorder;
import com.lanviza.upload.EventLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules crash reporting rests on: how the guard chains to the app's handler, which saved traces
 * are sent and deleted, the cap on logged throwables, and CrashHandler's own senders.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashRulesTest extends ServiceTestCase {

    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<String> calls = new ArrayList<>();

    @After
    public void restore() throws Exception {
        SessionGuard.uninstall();
        Thread.setDefaultUncaughtExceptionHandler(original);
        reset(SessionGuard.class);
        reset(CrashHandler.class);
    }

    @Test
    public void guardReportsOnceThenPassesOn() throws Exception {
        Thread.UncaughtExceptionHandler appHandler = (thread, error) -> calls.add("app " + error.getMessage());
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        // This listener is replaced by the next install and never called.
        SessionGuard.install((thread, error) -> calls.add("replaced listener"));
        // A repeated install only swaps the listener: the guard does not chain to itself.
        SessionGuard.install((thread, error) -> calls.add("listener " + error.getMessage()));
        crash("one");
        // Still handling after the first crash, so "again" goes only to the app's handler.
        assertTrue(SessionGuard.isHandling());
        crash("again");
        SessionGuard.uninstall();
        // Uninstall puts back the handler that was there before the first install.
        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());

        // Once a crash is being handled, a later one goes straight on without a report.
        SessionGuard.install((thread, error) -> calls.add("listener " + error.getMessage()));
        // The handling flag was not reset, so "two" skips the listener too.
        crash("two");
        assertEquals(List.of("listener one", "app one", "app again", "app two"), calls);
    }

    @Test
    public void savedTracesGoOnlyOnceTheServiceHasThem() throws Exception {
        String token = startSession();
        File dir = new File(app.getCacheDir(), "traces");
        dir.mkdirs();
        // Saved traces are named lanviza-stacktrace.<token>.<n>; this one has the live session's
        // token.
        save(dir, "lanviza-stacktrace." + token + ".1", new JSONObject().put("sessionToken", token).put("data", data("saved")));
        save(dir, "lanviza-stacktrace.unknown.2", new JSONObject().put("sessionToken", "unknown").put("data", data("refused")));
        save(dir, "lanviza-stacktrace.none.3", new JSONObject().put("data", data("tokenless")));
        // Skipped for its name, though its contents are a valid trace.
        save(dir, "notes.txt", new JSONObject().put("sessionToken", token).put("data", data("not a trace")));

        StackTraceStore store = new StackTraceStore(new EndpointClient(service.getUrl()), dir.getPath());
        store.sendSavedTraces();
        store.sendError(token, new IllegalStateException("fresh"));
        // Waits for the saved and fresh crashes, three files left and the refusal logged.
        waitFor(() -> service.crashes(token).size() == 2 && dir.list().length == 3
                && ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("method=addCrash failed")));
        // Only the trace the service accepted is deleted; refused and tokenless ones stay.
        assertEquals(Set.of("lanviza-stacktrace.unknown.2", "lanviza-stacktrace.none.3", "notes.txt"), Set.of(dir.list()));
        Set<String> messages = new HashSet<>();
        for (Map<String, String> crash : service.crashes(token)) {
            messages.add(new JSONObject(crash.get("data")).getString("message"));
        }
        assertEquals(Set.of("saved", "fresh"), messages);
    }

    @Test
    public void loggedThrowablesAreCappedBetweenResumes() {
        // An array, so the supplier sees the logger assigned later.
        EventLogger[] logger = {null};
        ExceptionReporter reporter = new ExceptionReporter(session(Map.of("getEventLogger", () -> logger[0])));
        // Without a logger the throwable is dropped and does not count.
        reporter.onError(new RuntimeException("dropped"));
        logger[0] = new EventLogger();
        for (int i = 0; i < 6; i++) {
            reporter.onError(new RuntimeException("logged" + i));
        }
        // The sixth throwable is over the cap of five.
        assertEquals(5, logger[0].getPendingEvents().size());
        // A resume resets the count, so one more is logged.
        reporter.onContextReady(app);
        reporter.onError(new RuntimeException("after resume"));
        assertEquals(6, logger[0].getPendingEvents().size());
    }

    @Test
    public void crashHandlerReportsThroughItsOwnSenders() throws Exception {
        String token = startSession();
        File dir = app.getCacheDir();
        SessionRecorder recorder = new SessionRecorder();
        recorder.start(token, new ClientFactory(), service.getUrl());
        // Cancelled so the recorder sends nothing on its own during the test.
        recorder.getTimer().cancel();
        AtomicBoolean active = new AtomicBoolean();
        Session session = session(Map.of("isActive", active::get, "getFilesPath", dir::getPath,
                "getRecorder", () -> recorder, "getDeviceInfo", () -> new JSONObject(Map.of("model", "test-device"))));
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> calls.add(error.getMessage()));
        CrashHandler handler = new CrashHandler(new EventLogger(), session, new EndpointClient(service.getUrl()));
        handler.install();

        // Without a session, CrashReportSender posts it (through Apache HttpClient) with the device data.
        crash("lonely");
        // The guard stays handling after a crash, as the process would be gone; reset before the
        // next.
        reset(CrashHandler.class);
        assertEquals(1, service.crashPosts().size());
        assertEquals("lonely", service.crashPosts().get(0).get("message"));
        assertTrue(service.crashPosts().get(0).get("deviceData").contains("test-device"));

        // In a session, LateCrashSender sends it with the token; its trace stays for sendSavedTraces.
        active.set(true);
        crash("inside");
        waitFor(() -> service.crashes(token).size() == 1);
        assertTrue(service.crashes(token).get(0).get("data").contains("inside"));
        assertEquals(List.of("lonely", "inside"), calls);
        // Sends the trace left on disk and deletes it once accepted.
        handler.sendSavedTraces(dir.getPath());
        waitFor(() -> service.crashes(token).size() == 2 && dir.list((d, name) -> name.startsWith("lanviza-stacktrace")).length == 0);
    }

    private String startSession() throws Exception {
        new EndpointClient(service.getUrl()).post(new Request().put("appToken", APP_TOKEN), null);
        waitFor(() -> service.sessionTokens().size() == 1);
        return service.sessionTokens().get(0);
    }

    /** A session that answers the given calls and null (or false) to the rest. */
    private static Session session(Map<String, Supplier<Object>> answers) {
        // Methods returning other primitives must be given an answer, since null cannot be
        // returned for them.
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
                (proxy, method, args) -> answers.containsKey(method.getName()) ? answers.get(method.getName()).get()
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    private static JSONObject data(String message) throws Exception {
        return new JSONObject().put("message", message);
    }

    private static void save(File dir, String name, JSONObject contents) throws Exception {
        Files.writeString(new File(dir, name).toPath(), contents.toString());
    }

    private static void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // Joined so the handler has finished before the test goes on.
        thread.join();
    }

    /** Both handlers pass every crash after the first straight on, as the process would be gone. */
    static void reset(Class<?> handler) throws Exception {
        // Reads the static field "handling" by name; renaming it breaks these tests.
        Field handling = handler.getDeclaredField("handling");
        handling.setAccessible(true);
        handling.setBoolean(null, false);
    }
}
