package com.lanviza.util;

import android.app.Service;
import android.content.Context;
import android.provider.Settings;

/**
 * Facts about the app and device the SDK runs in.
 */
public class AppEnvironment {

    public static boolean isService(Context context) {
        return context instanceof Service;
    }

    /**
     * Settings.Secure.getString returns null when the setting has no value.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
