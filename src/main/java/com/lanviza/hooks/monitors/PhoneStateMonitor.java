package com.lanviza.hooks.monitors;

import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the phone's signal level, 0 (none or unknown) to 4. Needs READ_PHONE_STATE.
 */
public class PhoneStateMonitor extends ChangeMonitor {

    private final TelephonyManager telephonyManager;

    /**
     * Constructor
     * @param $logger the session's event queue
     * @param $telephonyManager the source of the signal strength
     */
    public PhoneStateMonitor(EventLogger $logger, TelephonyManager $telephonyManager) {
        // Event type 13 carries the signal level.
        super($logger, 13);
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
        // A null strength logs 0, the same level as no signal.
        values.put("level", strength == null ? 0 : strength.getLevel());
        logIfChanged(values);
    }
}
