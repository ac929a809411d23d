package com.lanviza.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.ServiceTestCase;
import com.lanviza.event.CaptureEvent;
import com.lanviza.network.client.ClientFactory;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.request.Callback;
import com.lanviza.network.request.Request;
import com.lanviza.session.SessionRecorder;
import com.lanviza.views.PrefixFilter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The event queue's rules: full batches, flushes, events kept on disk and sent oldest first.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest extends ServiceTestCase {

    private final EventLogger logger = new EventLogger();
    private String token;

    @After
    public void stopLogger() {
        logger.stop();
    }

    @Before
    public void openSession() throws Exception {
        String[] answer = new String[1];
        new EndpointClient(service.getUrl()).post(new Request().put("appToken", APP_TOKEN), new Callback() {
            @Override
            public void onSuccess(String body) {
                answer[0] = body;
            }
        });
        waitFor(() -> answer[0] != null);
        token = new JSONObject(answer[0]).getString("sessionToken");
        logger.setPersistencePath(app.getFilesDir().getPath());
    }

    @Test
    public void fullBatchesGoOutAndAFlushSendsTheRest() throws Exception {
        logger.start();
        join(session());
        add(0, 150);
        waitFor(() -> received().size() == 128);
        Thread.sleep(2500);
        assertEquals(128, received().size());
        logger.flush();
        waitFor(() -> received().size() == 150);
        assertEquals(range(0, 150), received());
    }

    @Test
    public void unsentEventsWaitOnDiskAndGoOutOldestFirst() throws Exception {
        logger.start();
        join(session());
        service.stop();
        add(0, 10);
        logger.flush();
        waitFor(() -> files().length == 1);
        add(10, 20);
        logger.flush();
        service.start();
        waitFor(() -> received().size() == 20 && files().length == 0);
        assertEquals(range(0, 20), received());
    }

    @Test
    public void eventsBeforeTheSessionAndOfflineOnesAreKeptOnDisk() throws Exception {
        logger.start();
        add(0, 5);
        logger.flush();
        waitFor(() -> files().length == 1);
        assertTrue(files()[0].startsWith("lanviza-events." + SessionRecorder.ANONYMOUS_ID + "."));
        join(session());
        waitFor(() -> received().size() == 5 && files().length == 0);

        logger.enableOfflineMode();
        add(5, 8);
        logger.flush();
        waitFor(() -> files().length == 1);
        assertTrue(files()[0].startsWith("lanviza-events." + token + "."));
        Thread.sleep(1500);
        assertEquals(5, received().size());
    }

    private SessionRecorder session() {
        SessionRecorder session = new SessionRecorder();
        session.start(token, new ClientFactory(), service.getUrl());
        return session;
    }

    private void join(SessionRecorder session) {
        logger.setSender(session.getClient());
        logger.setSession(session);
    }

    private void add(int from, int to) {
        for (int n = from; n < to; n++) {
            logger.addEvent(new CaptureEvent(100, Map.of("n", n)));
        }
    }

    private List<Integer> received() {
        return events(token).stream().map(e -> e.optJSONObject("values").optInt("n")).collect(Collectors.toList());
    }

    private String[] files() {
        return app.getFilesDir().list(new PrefixFilter("lanviza-events"));
    }

    private static List<Integer> range(int from, int to) {
        return IntStream.range(from, to).boxed().collect(Collectors.toList());
    }
}
