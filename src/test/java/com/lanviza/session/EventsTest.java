package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.util.Base64;

import com.lanviza.ServiceTestCase;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the app reports through the public calls reaches the service as the session's events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends ServiceTestCase {

    @Override
    protected String options() {
        // The gps option is needed for updateLocation to be recorded.
        return "gps";
    }

    @Test
    public void appCallsBecomeEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionManager manager = new SessionManager();
        manager.begin(activity, APP_TOKEN);
        waitFor(() -> manager.getSessionUrl() != null);
        String token = service.sessionTokens().get(0);

        manager.setScreenName("Checkout");
        manager.addEvent("customer-1", Map.of("plan", "pro"));
        manager.addUserId("user-7");
        // A 65-character name is refused; no event may contain it later.
        assertFalse("a name over the limit is refused", manager.hasUserProperty("k".repeat(65), "v"));
        manager.logEvent("pay");
        // Logged twice, but only one event with method "pay" is expected.
        manager.logEvent("pay");
        manager.addNetworkEvent(URI.create("https://shop.example/pay"), "POST", 201, 0, 40, 10, 20, null);
        Location location = new Location("gps");
        location.setLatitude(52.5);
        manager.updateLocation(location);
        manager.logSystemEvent("Shop", "paid");
        File file = new File(app.getFilesDir(), "receipt.txt");
        Files.write(file.toPath(), "receipt".getBytes(StandardCharsets.UTF_8));
        manager.addFile(file);
        manager.endSession();
        // The end event and the file upload arrive separately, so the test waits for both.
        waitFor(() -> hasSystemEvent(token, 19) && !service.files(token).isEmpty());

        List<String> events = events(token).stream().map(e -> e.optInt("type") + " " + e.optJSONObject("values"))
                .collect(Collectors.toList());
        assertEquals(1, events.stream().filter(e -> e.startsWith("18 ") && e.contains("Checkout")).count());
        assertEquals(1, events.stream().filter(e -> e.startsWith("16 ") && e.contains("\"plan\":\"pro\"")).count());
        assertEquals(1, events.stream().filter(e -> e.startsWith("25 ") && e.contains("user-7")).count());
        assertEquals(1, events.stream().filter(e -> e.contains("\"method\":\"pay\"")).count());
        assertEquals(1, events.stream().filter(e -> e.startsWith("24 ") && e.contains("\"responseCode\":\"201\"")).count());
        assertEquals(1, events.stream().filter(e -> e.contains("52.5")).count());
        assertEquals(1, events.stream().filter(e -> e.startsWith("1 ") && e.contains("paid")).count());
        // logSystemEvent is stamped in seconds since the start, in order with the events around it
        List<Double> times = events(token).stream().map(e -> e.optDouble("timestamp")).collect(Collectors.toList());
        int paid = events.indexOf(events.stream().filter(e -> e.contains("paid")).findFirst().get());
        // paid + 1 must exist: the system event must not be the last one.
        assertTrue(times.toString(), times.get(0) <= times.get(paid) && times.get(paid) <= times.get(paid + 1));
        assertEquals(0, events.stream().filter(e -> e.contains("kkkk")).count());
        // addEvent's first argument is sent as the identify call's correlationId.
        assertEquals("customer-1", new JSONObject(service.identifies(token).get(0).get("data")).get("correlationId"));
        Map<String, String> sent = service.files(token).get(0);
        assertEquals("receipt.txt", sent.get("name"));
        // File contents are sent Base64-encoded.
        assertEquals("receipt", new String(Base64.decode(sent.get("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void eventsRecordedWhileTheServiceIsDownReachTheNextSessionOnce() throws Exception {
        // With the service down from the start, events can only be kept in files.
        service.stop();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionManager manager = new SessionManager();
        manager.begin(activity, APP_TOKEN);
        // Waits until the first begin has written a file before adding events.
        waitFor(() -> savedEventFiles().length > 0);
        manager.setScreenName("Offline");
        manager.logEvent("offline-pay");
        manager.logSystemEvent("Shop", "offline");
        // a second start while the service is still down keeps the first one's files
        manager.begin(activity, APP_TOKEN);
        // More than two files: the second begin added its own and kept the earlier ones.
        waitFor(() -> savedEventFiles().length > 2);
        manager.logEvent("offline-again");

        service.start();
        // With the service up, this begin delivers everything saved earlier into one new session.
        manager.begin(activity, APP_TOKEN);
        waitFor(() -> manager.getSessionUrl() != null);
        String token = service.sessionTokens().get(0);
        manager.endSession();
        // Every saved file is deleted once delivered.
        waitFor(() -> hasSystemEvent(token, 19) && savedEventFiles().length == 0);
        // past the background uploader's start, which must leave the session's files alone
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        idle(500);

        List<String> events = events(token).stream().map(e -> e.optInt("type") + " " + e.optJSONObject("values"))
                .collect(Collectors.toList());
        assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("18 ") && e.contains("Offline")).count());
        assertEquals(1, events.stream().filter(e -> e.contains("\"method\":\"offline-pay\"")).count());
        assertEquals(1, events.stream().filter(e -> e.contains("\"method\":\"offline-again\"")).count());
        assertEquals(1, events.stream().filter(e -> e.startsWith("1 ") && e.contains("offline")).count());
        assertTrue(hasSystemEvent(token, 1));
        // Only one session was created, and it was not a resumed one.
        assertEquals(List.of(token), service.sessionTokens());
        assertFalse(service.resumed().contains(token));
    }

    private String[] savedEventFiles() {
        // Only names with this prefix count as saved event files.
        return app.getFilesDir().list((dir, name) -> name.startsWith("lanviza-events."));
    }
}
