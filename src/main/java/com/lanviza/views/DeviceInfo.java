/*
 * Collects hardware, OS, screen and locale facts into one JSON object of string values. Memory
 * size, CPU core count and the JSON object are each computed once per instance and then served
 * from fields. Core count and memory are read from the kernel's sysfs and procfs files. Failures
 * fall back to fixed values instead of throwing.
 */
package com.lanviza.views;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanviza.LogTags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Built on the first getDeviceInfo call and returned as it is afterwards, even if an error
     * stopped filling it partway.
     */
    private JSONObject cachedInfo;

    /**
     * -1 means not computed yet; any value of 0 or above is a cached result.
     */
    private int cpuCoreCount = -1;
    private int memoryTotal = -1;

    private static final String CPU_DIR_PATH = "/sys/devices/system/cpu/";
    private static final String MEMINFO_PATH = "/proc/meminfo";
    private static final String OS_VERSION_PROPERTY = "os.version";
    private static final String TEST_KEYS_TAG = "test-keys";
    private static final String SUPERUSER_APK_PATH = "/system/app/Superuser.apk";

    /**
     * Returns the MemTotal figure in kilobytes; for example, "MemTotal:  2048000 kB" gives
     * 2048000. A value beyond int range makes Integer.valueOf throw, and the method then returns
     * 0.
     */
    public int getMemorySize() {

        try {

            if (memoryTotal >= 0) {
                return memoryTotal;
            }

            // Setting the field to 0 before reading means a failed or unmatched read is cached as
            // 0, and later calls do not read the file again.
            memoryTotal = 0;

            String pattern = "^MemTotal:\\s*(\\d+)\\s*kB";
            Pattern p = Pattern.compile(pattern);

            BufferedReader reader = new BufferedReader(new FileReader(MEMINFO_PATH));

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = p.matcher(line);
                    if (m.matches()) {
                        memoryTotal = Integer.valueOf(m.group(1));
                        break;
                    }
                }
            } finally {
                reader.close();
            }

            return memoryTotal;

        } catch (Exception e) {

            Log.e(LogTags.TAG, "failed to get memory size");

            return 0;

        }

    }

    /**
     * Counts entries named exactly "cpu" followed by one digit, so cpu0 to cpu9 count and cpufreq
     * or cpuidle do not. If the directory cannot be listed, listFiles returns null, the length
     * access throws, and the count is cached as 1.
     */
    public int getCpuCoreCount() {

        try {

            if (cpuCoreCount >= 0) {
                return cpuCoreCount;
            }

            File dir = new File(CPU_DIR_PATH);
            File[] files = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return Pattern.matches("cpu[0-9]", filename);
                }
            });

            cpuCoreCount = files.length;

        } catch (Exception e) {
            cpuCoreCount = 1;
        }

        return cpuCoreCount;
    }

    public String getOsVersion() {
        return System.getProperty(OS_VERSION_PROPERTY);
    }

    /**
     * True when Build.TAGS contains "test-keys" or when the Superuser.apk path exists. A file
     * check that throws counts as not rooted.
     */
    public boolean isRooted() {

        // Use building tags
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains(TEST_KEYS_TAG)) {
            return true;
        }

        // Consult superuser.apk
        try {

            File file = new File(SUPERUSER_APK_PATH);
            return file.exists();

        } catch (Throwable e) {
        }

        return false;

    }

    /**
     * Numbers and booleans are stored as strings. Any value that is null is left out, because
     * JSONObject.put with a null value removes the key.
     */
    public JSONObject getDeviceInfo(Context context) {

        if (cachedInfo != null) {
            return cachedInfo;
        }

        try {

            cachedInfo = new JSONObject();

            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            cachedInfo.put("product", Build.PRODUCT);
            cachedInfo.put("deviceModel", Build.MODEL);
            cachedInfo.put("brand", Build.BRAND);
            cachedInfo.put("bootloader", Build.BOOTLOADER);
            cachedInfo.put("board", Build.BOARD);
            cachedInfo.put("deviceId", Build.ID);
            cachedInfo.put("device", Build.DEVICE);
            cachedInfo.put("display", Build.DISPLAY);
            cachedInfo.put("manufacturer", Build.MANUFACTURER);

            cachedInfo.put("osRelease", Build.VERSION.RELEASE);
            cachedInfo.put("apiLevel", "" + Build.VERSION.SDK_INT);
            cachedInfo.put("screenWidth", "" + dm.widthPixels);
            cachedInfo.put("screenHeight", "" + dm.heightPixels);
            cachedInfo.put("screenDensity", "" + dm.densityDpi);
            cachedInfo.put("cpuCores", "" + getCpuCoreCount());
            cachedInfo.put("abi", Build.CPU_ABI);
            cachedInfo.put("abi2", Build.CPU_ABI2);
            cachedInfo.put("memorySize", "" + getMemorySize());
            cachedInfo.put("osVersion", getOsVersion());
            cachedInfo.put("isRoot", "" + isRooted());
            cachedInfo.put("localeCountry", Locale.getDefault().getCountry());
            cachedInfo.put("localeLanguage", Locale.getDefault().getLanguage());

        } catch (Exception e) {
            // ignore
        }

        return cachedInfo;

    }

}
