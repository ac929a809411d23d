package com.lanviza.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.event.CaptureEvent;
import com.lanviza.lifecycle.Session;
import com.lanviza.lifecycle.SessionModule;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * A BatteryMonitor registers for battery status listening, and adds each event to the session
 */
public class BatteryMonitor extends SessionModule {

    final Session session;

    private static final String KEY_HEALTH = "health";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_PLUGGED = "plugged";
    private static final String KEY_SCALE = "scale";
    private static final String KEY_STATUS = "status";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_VOLTAGE = "voltage";
    private static final String KEY_PRESENT = "present";
    private static final String KEY_TECHNOLOGY = "technology";

    /**
     * Constructor
     * @param $controller the session to add battery events to
     */
    public BatteryMonitor(Session $controller) {
        session = $controller;
    }

    @Override
    public void onContextPaused(Context context) {
        // Each pause unregisters, so the next registration starts fresh. Receivers are kept on the
        // application context, the one the session start registers on, so no broadcast arrives
        // twice or while the app is in the background.
        unregisterBatteryReceiver(context.getApplicationContext());
    }

    @Override
    public void onSessionData(Context context, JSONObject sessionData) {
        // Registration is skipped for a context already in receivers, so repeated calls are
        // harmless.
        registerBatteryReceiver(context);
    }

    @Override
    public void onActivityChanged(Activity topActivity) {
        registerBatteryReceiver(topActivity.getApplicationContext());
    }

    /** a table of receivers that we have registered on contexts */
    WeakHashMap receivers = new WeakHashMap();

    /** a broadcast receiver that will report battery state */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent batteryIntent) {
            // Broadcasts that arrive before the session has a logger are dropped.
            if (session.getEventLogger() == null) {
                return;
            }
            Map batteryState = readBatteryState(batteryIntent);
            // Event type 7 carries the battery map.
            CaptureEvent event = new CaptureEvent(7, batteryState);
            session.getEventLogger().addEvent(event);
        }
    };

    /**
     * Unregister our Battery Intent Receiver from a context
     * @param context the current Activity or Context
     */
    private void unregisterBatteryReceiver(final Context context) {
        try {
            boolean batteryEnabled = session.getSettings().isBatteryEnabled();
            if (!batteryEnabled) {
                return;
            }

            // The context is removed first, so it is forgotten even if unregisterReceiver then
            // throws.
            BroadcastReceiver receiver = (BroadcastReceiver) receivers.remove(context);
            if (receiver != null) {
                Log.d(LogTags.TAG, "Unregistering battery receiver " + receiver + " from context " + context);
                context.unregisterReceiver(receiver);
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Register our Battery Intent Receiver on a context
     * @param context the current Activity or Context
     */
    private void registerBatteryReceiver(final Context context) {

        // Every error is swallowed, so a failed registration never reaches the caller.
        try {

            boolean batteryEnabled = session.getSettings().isBatteryEnabled();
            if (!batteryEnabled) {
                return;
            }

            // do we have a receiver on this activity?
            if (receivers.containsKey(context)) {
                return;
            }

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // The battery broadcast is sticky, so registering delivers the current state at once.
            // The same receiver instance is used on every context.
            context.registerReceiver(batteryReceiver, intentFilter);
            // Recorded only after registerReceiver succeeds, so a failed registration is retried
            // next time. Keys are weak, so a collected context drops out of the map.
            receivers.put(context, batteryReceiver);
            Log.d(LogTags.TAG, "Registered battery receiver " + this + " on "+ context);

        } catch (Throwable ignored) {
        }
    }


    /**
     * Read battery state from the given battery intent
     * @param intent the battery intent
     * @return map of properties
     */
    private Map readBatteryState(Intent intent) {
        // Missing int extras read as 0. present and technology are added only when the intent has
        // extras.
        Map batteryState = new HashMap(16);
        batteryState.put(KEY_HEALTH, intent.getIntExtra("health", 0));
        batteryState.put(KEY_LEVEL, intent.getIntExtra("level", 0));
        batteryState.put(KEY_PLUGGED, intent.getIntExtra("plugged", 0));
        batteryState.put(KEY_SCALE, intent.getIntExtra("scale", 0));
        batteryState.put(KEY_STATUS, intent.getIntExtra("status", 0));
        batteryState.put(KEY_TEMPERATURE, intent.getIntExtra("temperature", 0));
        batteryState.put(KEY_VOLTAGE, intent.getIntExtra("voltage", 0));

        Bundle extras = intent.getExtras();
        if (extras != null) {
            batteryState.put(KEY_PRESENT, extras.getBoolean("present"));
            batteryState.put(KEY_TECHNOLOGY, extras.getString("technology"));
        }
        return batteryState;
    }
}
