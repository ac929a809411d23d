package com.lanviza.hooks.monitors;

import android.telephony.TelephonyManager;

import com.lanviza.event.CaptureEvent;
import com.lanviza.modules.device.listeners.EventListener;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the name of the mobile network operator, which needs no permission.
 */
public class DeviceStateMonitor implements EventListener {

    private final EventLogger logger;
    private final TelephonyManager telephonyManager;
    private Map last;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $telephonyManager the source of the operator name
     */
    public DeviceStateMonitor(EventLogger $logger, TelephonyManager $telephonyManager) {
        logger = $logger;
        telephonyManager = $telephonyManager;
    }

    @Override
    public void update() {
        Map values = new HashMap(1);
        values.put("carrier", telephonyManager.getNetworkOperatorName());
        if (!values.equals(last)) {
            last = values;
            // Event type 22 carries the operator name.
            logger.addEvent(new CaptureEvent(22, values));
        }
    }
}
