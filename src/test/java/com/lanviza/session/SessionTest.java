package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;

import com.lanviza.ServiceTestCase;
import com.lanviza.options.OptionsParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * Starting and stopping a session against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServiceTestCase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SessionManager manager = new SessionManager();

    @Test
    public void sessionStartsSendsEventsAndEndsAtTheNextStart() throws Exception {
        List<String> urls = new ArrayList<>();
        manager.addSessionListener(urls::add);
        manager.begin(activity, APP_TOKEN);
        waitFor(() -> manager.getSessionUrl() != null);
        String token = service.sessionTokens().get(0);
        assertEquals(List.of("http://127.0.0.1:" + service.getPort() + "/session/" + token), urls);
        // 180_000 ms is used when the reply gives no timeout.
        assertEquals("the reply sets no background timeout: 180 s", 180_000, manager.backgroundTimeoutMs);

        // A second begin during the session is refused: still one start.
        manager.begin(activity, APP_TOKEN);
        manager.endSession();
        waitFor(() -> hasSystemEvent(token, 19));
        assertEquals("a begin during a session is refused", 1, service.starts().size());
        assertTrue(events(token).stream().anyMatch(e -> e.optInt("type") == 18));
        // endSession does not end the session on the service; the next begin does.
        assertFalse(service.isEnded(token));

        manager.begin(activity, APP_TOKEN);
        waitFor(() -> service.isEnded(token));
        manager.endSession();
    }

    @Test
    public void replyOptionsAndCredentialsAreRead() throws Exception {
        assertTrue(new OptionsParser(app).parse(new String[] {"video=wifi"}).isVideoOnlyWifiEnabled());
        // The first store saves the reply's credentials; the second, given an empty reply, reads
        // them back.
        new SessionStore(app, new JSONObject("{credentials: {testerId: 7, secret: s}}"), APP_TOKEN);
        SessionStore next = new SessionStore(app, new JSONObject(), APP_TOKEN);
        assertEquals(7, next.getTesterId());
        assertEquals("the saved secret is read back", "s", next.getSecret());
    }

    @Test
    public void wrongTokenIsRefusedAndNoInternetDoesNothing() throws Exception {
        manager.begin(activity, "other-token");
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("wrong SDK App Token")));
        assertNull(manager.getSessionUrl());
        assertTrue(service.sessionTokens().isEmpty());

        Shadows.shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        new SessionManager().begin(activity, APP_TOKEN);
        // Gives a wrongly started session time to reach the service. The one start is the
        // wrong-token attempt.
        Thread.sleep(500);
        assertEquals(1, service.starts().size());
    }
}
