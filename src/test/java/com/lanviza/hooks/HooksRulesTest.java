package com.lanviza.hooks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanviza.device.ListenerDispatcher;
import com.lanviza.event.CaptureEvent;
import com.lanviza.hooks.monitors.DeviceStateMonitor;
import com.lanviza.upload.EventLogger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scheduler's pause/resume and a hook's change rule. */
@RunWith(RobolectricTestRunner.class)
public class HooksRulesTest {

    @Test
    public void schedulerUpdatesListenersOnlyWhileNotPaused() {
        // Once paused, run() calls no listener; after resume they are called again in the order
        // they were added.
        final List<String> calls = new ArrayList<>();
        ListenerDispatcher scheduler = new ListenerDispatcher();
        scheduler.addListener(() -> calls.add("a"));
        scheduler.addListener(() -> calls.add("b"));

        scheduler.run();
        scheduler.pause();
        scheduler.run();
        assertEquals(List.of("a", "b"), calls);

        scheduler.resume();
        scheduler.run();
        assertEquals(List.of("a", "b", "a", "b"), calls);

        // After clearListeners, run() calls nothing.
        scheduler.clearListeners();
        scheduler.run();
        assertEquals(4, calls.size());
    }

    @Test
    public void hookLogsFirstSampleAndEachChangeOnly() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        EventLogger logger = new EventLogger();
        DeviceStateMonitor hook = new DeviceStateMonitor(logger, telephony);

        shadowOf(telephony).setNetworkOperatorName("Alpha");
        hook.update();
        // The same value twice logs once. Going back to Alpha after Beta logs again, because each
        // sample is compared with the last one only.
        hook.update();
        shadowOf(telephony).setNetworkOperatorName("Beta");
        hook.update();
        hook.update();
        shadowOf(telephony).setNetworkOperatorName("Alpha");
        hook.update();

        List<String> carriers = new ArrayList<>();
        for (Object event : logger.getPendingEvents()) {
            carriers.add(((CaptureEvent) event).toJson().getJSONObject("values").getString("carrier"));
        }
        assertEquals(List.of("Alpha", "Beta", "Alpha"), carriers);
    }
}
