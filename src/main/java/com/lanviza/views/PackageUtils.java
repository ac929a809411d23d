package com.lanviza.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The host app's package: its names, version, installer and what its manifest declares.
 */
public class PackageUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        // Null when the package info cannot be read.
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        // 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppName(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return String.valueOf(packageManager.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the package name when no such package is installed.
            return packageName;
        }
    }

    public static String getInstallSource(Context context) {
        // getInstallerPackageName returns null when the installer is not known, as after an adb
        // install.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * Whether the manifest asks for the permission, granted or not.
     */
    public static boolean hasPermission(Context context, String permission) {
        // GET_PERMISSIONS is needed; without it requestedPermissions is never filled.
        PackageInfo info = getPackageInfo(context, PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest requests none.
        return info != null && info.requestedPermissions != null
                && Arrays.asList(info.requestedPermissions).contains(permission);
    }

    public static boolean isActivityDeclared(Context context, Class activityClass) {
        try {
            // Only the exception matters: NameNotFoundException means the manifest does not
            // declare the activity.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
