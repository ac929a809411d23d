package com.lanviza.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.ServiceTestCase;
import com.lanviza.session.SessionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Event files an earlier run left on disk reach the service once a session starts: anonymous ones
 * in an offline session of their own, others in the session they belong to.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploaderTest extends ServiceTestCase {

    @Test
    public void filesOfAnEarlierRunAreSentToTheirSessions() throws Exception {
        SessionManager earlier = new SessionManager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        earlier.begin(activity, APP_TOKEN);
        waitFor(() -> earlier.getSessionUrl() != null);
        String earlierToken = service.sessionTokens().get(0);
        earlier.endSession();

        write("lanviza-events." + earlierToken + ".000001", "{\"events\":[{\"type\":100,\"values\":{\"n\":1}}]}");
        write("lanviza-events.anonymous-1000.000001", "{\"events\":[{\"type\":100,\"values\":{\"n\":2}}]}");

        SessionManager manager = new SessionManager();
        manager.begin(activity, APP_TOKEN);
        // The uploader's handler waits on the system clock, which Robolectric moves only when told.
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return service.sessionTokens().size() == 3 && app.getFilesDir().list((d, n) -> n.startsWith("lanviza-events")).length == 0;
        });
        manager.endSession();

        Map<String, String> offlineStart = service.starts().get(2);
        assertEquals("1", offlineStart.get("isOffline"));
        assertEquals("1000", offlineStart.get("startTime"));
        String offlineToken = service.sessionTokens().get(2);
        assertEquals(List.of("{\"type\":100,\"values\":{\"n\":2}}"), service.events(offlineToken));
        assertTrue(service.resumed().contains(earlierToken));
        waitFor(() -> service.events(earlierToken).contains("{\"type\":100,\"values\":{\"n\":1}}"));
    }

    private void write(String name, String events) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), events.getBytes(StandardCharsets.UTF_8));
    }
}
