package com.lanviza.hooks.monitors;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.event.CaptureEvent;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a location the app passes to the SDK into a location event, with whether the device's
 * GPS is on.
 */
public class NetworkMonitor {

    private final EventLogger logger;
    private final LocationManager locationManager;
    /**
     * The last location set. It stays until it is replaced, and publish can send it again.
     */
    private Location location;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $locationManager tells whether the GPS provider is on
     */
    public NetworkMonitor(EventLogger $logger, LocationManager $locationManager) {
        logger = $logger;
        locationManager = $locationManager;
    }

    /**
     * Logs nothing by itself. Only publish makes an event.
     */
    public void setLocation(Location $location) {
        location = $location;
    }

    /**
     * Logs the last location set, one event per call.
     */
    public void publish() {
        Map values = new HashMap(6);
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        values.put("provider", location.getProvider());
        // Read at publish time, not when the location was set.
        values.put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        // Event type 21 carries a location.
        logger.addEvent(new CaptureEvent(21, values));
    }
}
