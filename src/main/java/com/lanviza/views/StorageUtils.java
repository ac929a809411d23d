package com.lanviza.views;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app may write to shared storage.
 */
public class StorageUtils {

    public static boolean hasStoragePermission(Context context) {
        // Checks the runtime grant, whereas PackageUtils.hasPermission reads only the manifest.
        return context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }
}
