package com.lanviza.views;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds, through /proc, the logcat processes an earlier log reader left running.
 */
public class ProcessUtils {

    private static final String LOGCAT_NAME = "logcat";

    /**
     * The pids of the running processes named "logcat", and of no other process.
     */
    public static List<String> getPids() {
        List<String> pids = new ArrayList<String>();
        // listFiles returns null when /proc cannot be read; the list is then empty.
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return pids;
        }
        for (File entry : entries) {
            String name = entry.getName();
            // Only numeric entries are processes; comm holds the process name, which the kernel
            // cuts to 15 characters.
            if (name.matches("\\d+") && LOGCAT_NAME.equals(readLine(new File(entry, "comm"), null))) {
                pids.add(name);
            }
        }
        return pids;
    }

    /**
     * Whether the real uid of the process is the given uid; false if the process is gone.
     */
    public static boolean belongsToUid(int pid, int uid) {
        String line = readLine(new File("/proc/" + pid + "/status"), "Uid:");
        // The line reads "Uid:" then the real, effective, saved and filesystem uids; index 1 is
        // the real one.
        return line != null && line.split("\\s+")[1].equals(String.valueOf(uid));
    }

    /**
     * The pids of {@link #getPids()} that belong to the uid, comma separated, or null if none.
     */
    public static String getPidsOfUid(int uid) {
        StringBuilder pids = new StringBuilder();
        for (String pid : getPids()) {
            if (belongsToUid(Integer.parseInt(pid), uid)) {
                // Commas only between pids, as in "1234,5678".
                pids.append(pids.length() > 0 ? "," : "").append(pid);
            }
        }
        return pids.length() > 0 ? pids.toString() : null;
    }

    /** The first line of the file starting with prefix (any line if prefix is null), or null. */
    private static String readLine(File file, String prefix) {
        // A process may exit between listing /proc and this read; the IOException then yields
        // null.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (prefix == null || line.startsWith(prefix)) {
                    return line;
                }
            }
        } catch (IOException e) {
            // the process exited meanwhile
        }
        return null;
    }
}
