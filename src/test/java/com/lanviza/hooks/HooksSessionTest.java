package com.lanviza.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lanviza.ServiceTestCase.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanviza.session.SessionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.VendorService;

/**
 * A session with the hooks turned on: each hook's value reaches the service once, and again only
 * after it changes; battery broadcasts become battery events; nothing is sampled in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class HooksSessionTest {

    /** cpu, battery, memory, traffic, signal, wifi, location, carrier, connectivity, app state, screen */
    private static final List<Integer> HOOK_TYPES = List.of(6, 7, 8, 12, 13, 14, 21, 22, 29, 30, 31);

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hooksLogChangesInForegroundOnly() throws Exception {
        VendorService service = new VendorService(0, "battery,wifi,phone-signal,memory,cpu,network,gps", "app-token");
        service.start();
        try {
            // Points the session at the local service; this must be set before begin().
            app.getSharedPreferences("lanviza.endpoint", 0).edit().putString("endpoint", service.getUrl()).commit();
            // Without these permissions the carrier, wifi and network values cannot be read.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE);
            setDevice("Alpha", -50, ConnectivityManager.TYPE_WIFI, 50);

            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            SessionManager manager = new SessionManager();
            manager.begin(activity.get(), "app-token");
            // Waits at most 200 × 50 ms = 10 s for the session to start.
            for (int i = 0; i < 200 && manager.getSessionUrl() == null; i++) {
                idle(50);
            }
            // The time lets each hook take its first sample before the device changes.
            idle(1500);
            setDevice("Beta", -60, ConnectivityManager.TYPE_MOBILE, 40);
            idle(2500);

            activity.pause();
            // Must come after pause() and before stop() so the session sees the move to the
            // background.
            markActivitiesPaused();
            activity.stop();
            idle(300);
            // A change made in the background must not show up as an event.
            setDevice("Gamma", -70, ConnectivityManager.TYPE_WIFI, 30);
            idle(2500);
            manager.endSession();

            String token = service.sessionTokens().get(0);
            List<JSONObject> events = new ArrayList<>();
            // Polls for up to 100 × 50 ms for the list to end with system type 19, rereading every
            // event each time.
            for (int i = 0; i < 100 && (events.isEmpty() || systemType(events.get(events.size() - 1)) != 19); i++) {
                idle(50);
                events.clear();
                for (String event : service.events(token)) {
                    events.add(new JSONObject(event));
                }
            }

            // Hook events by type, before the move to the background (system event 4) and after it.
            Map<Integer, List<String>> foreground = new TreeMap<>();
            Map<Integer, List<String>> background = new TreeMap<>();
            // Switches once, at system event 4; every hook event after it is counted as
            // background.
            Map<Integer, List<String>> phase = foreground;
            for (JSONObject event : events) {
                int type = event.getInt("type");
                if (systemType(event) == 4) {
                    phase = background;
                } else if (HOOK_TYPES.contains(type)) {
                    phase.computeIfAbsent(type, t -> new ArrayList<>()).add(event.getJSONObject("values").toString());
                }
            }
            assertEquals(background.toString(), 0, background.size());
            assertEquals(List.of("Alpha", "Beta"), values(foreground.get(22), "carrier"));
            assertEquals(List.of("-50", "-60"), values(foreground.get(14), "rssi"));
            // The SSID comes back in double quotes.
            assertEquals(List.of("\"Alpha\"", "\"Beta\""), values(foreground.get(14), "ssid"));
            // ConnectivityManager.TYPE_WIFI is 1 and TYPE_MOBILE is 0.
            assertEquals(List.of("1", "0"), values(foreground.get(29), "type"));
            assertEquals(List.of("50", "40"), values(foreground.get(7), "level"));
            // CPU, memory, traffic, signal, app state and screen stay as they are: one event each.
            for (int type : new int[] {6, 8, 12, 13, 30, 31}) {
                assertEquals(foreground.toString(), 1, foreground.get(type).size());
            }
        } finally {
            service.stop();
        }
    }

    private void setDevice(String carrier, int rssi, int network, int batteryLevel) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName(carrier);
        // each time another network: the device hands out a new connection info
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(carrier);
        shadowOf(wifi).setRssi(rssi);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
        // Sticky, so a receiver that registers later still gets the last level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", batteryLevel));
    }

    /** Robolectric leaves the activity record unpaused; the SDK reads it to tell it went to the background. */
    private static void markActivitiesPaused() throws Exception {
        // Reaches the hidden ActivityThread record fields by reflection; this only works where
        // those fields exist.
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Field activities = activityThread.getDeclaredField("mActivities");
        activities.setAccessible(true);
        Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
        for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
            Field paused = record.getClass().getDeclaredField("paused");
            paused.setAccessible(true);
            paused.setBoolean(record, true);
        }
    }

    private static int systemType(JSONObject event) throws Exception {
        // Gives -1 for events of another type and for type-16 events without a "type" value.
        return event.getInt("type") == 16 ? event.getJSONObject("values").optInt("type", -1) : -1;
    }

    private static List<String> values(List<String> events, String key) throws Exception {
        List<String> out = new ArrayList<>();
        for (String event : events) {
            out.add(new JSONObject(event).get(key).toString());
        }
        return out;
    }
}
