package com.lanviza.hooks.monitors;

import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.event.CaptureEvent;
import com.lanviza.modules.device.listeners.EventListener;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the phone's signal level, 0 (none or unknown) to 4. Needs READ_PHONE_STATE.
 */
public class PhoneStateMonitor implements EventListener {

    private final EventLogger logger;
    private final TelephonyManager telephonyManager;
    private Map last;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $telephonyManager the source of the signal strength
     */
    public PhoneStateMonitor(EventLogger $logger, TelephonyManager $telephonyManager) {
        logger = $logger;
        telephonyManager = $telephonyManager;
    }

    @Override
    public void update() {
        // getSignalStrength exists from API 28; older devices log nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        SignalStrength strength = telephonyManager.getSignalStrength();
        Map values = new HashMap(1);
        values.put("level", strength == null ? 0 : strength.getLevel());
        if (!values.equals(last)) {
            last = values;
            // Event type 13 carries the signal level.
            logger.addEvent(new CaptureEvent(13, values));
        }
    }
}
