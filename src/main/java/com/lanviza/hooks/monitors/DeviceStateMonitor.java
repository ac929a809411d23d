package com.lanviza.hooks.monitors;

import android.telephony.TelephonyManager;

import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the name of the mobile network operator, which needs no permission.
 */
public class DeviceStateMonitor extends ChangeMonitor {

    private final TelephonyManager telephonyManager;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $telephonyManager the source of the operator name
     */
    public DeviceStateMonitor(EventLogger $logger, TelephonyManager $telephonyManager) {
        // Event type 22 carries the operator name.
        super($logger, 22);
        telephonyManager = $telephonyManager;
    }

    /**
     * The name is put as returned. HashMap takes a null value, and equals compares it like any
     * other value.
     */
    @Override
    public void update() {
        Map values = new HashMap(1);
        values.put("carrier", telephonyManager.getNetworkOperatorName());
        logIfChanged(values);
    }
}
