/*
 * Saves crashes as files in storageDir and sends them through the injected EndpointClient. Each
 * send carries a FileCrashReport built from the saved file's absolute path. sendError builds a
 * timestamp, message and stackTrace object, writes it to a new file and then sends it under the
 * caller's session token. sendSavedTraces lists the files that start with the shared prefix,
 * parses each one and sends its data again under the token stored inside it. Both paths share the
 * uploader and the directory; neither is null-checked except storageDir.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.client.FileCrashReport;
import com.lanviza.views.FileUtils;
import com.lanviza.views.PrefixFilter;
import com.lanviza.views.StackTraces;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each crash as a "lanviza-stacktrace" file holding {"sessionToken", "data"} so it can be
 * re-sent later.
 */
public class StackTraceStore {
    private final EndpointClient uploader;
    /**
     * May be null. Then nothing is written or listed, and sendError still sends without a file
     * callback.
     */
    private final String storageDir;

    public StackTraceStore(EndpointClient uploader, String storageDir) {
        this.uploader = uploader;
        this.storageDir = storageDir;
    }

    public void sendSavedTraces() {
        String[] names = findSavedTraces();

        // Null when storageDir is null or the listing failed. An empty array just makes the loop
        // run zero times.
        if (names == null)
            return;

        for (String name : names) {
            try {
                Log.v(LogTags.TAG, "Sending " + name);

                // dir.list yields bare names, so the path is rebuilt from storageDir.
                File file = new File(storageDir + "/" + name);
                String dataString = FileUtils.readText(file);

                //noinspection ConstantConditions
                logDebug("Read this from file: '" + dataString + "'");

                // A file that is not a JSON object throws here. The error is logged at the catch
                // below, and the loop moves on to the next file.
                JSONObject dataJSON = new JSONObject(dataString);
                if (!dataJSON.has("sessionToken")) {
                    logDebug("NO SESSION TOKEN IN " + name);
                } else {
                    String sessionToken = dataJSON.getString("sessionToken");
                    logDebug("Sending crash report with sessionToken " + sessionToken);

                    // The saved data is sent under the token stored with it, not under any current
                    // session's token.
                    String outData = dataJSON.getString("data");
                    uploader.send(outData, sessionToken, new FileCrashReport(file.getAbsolutePath()));
                }
            } catch (Exception e) {
                logError("Could not read stack trace data from " + name, e);
            }
        }
    }

    /**
     * Returns the bare names of the matching files, or null if storageDir is null, the listing
     * throws, or File.list returns null because the path is not a readable directory.
     */
    private String[] findSavedTraces() {
        String[] names = null;

        Log.v(LogTags.TAG, "Absolute path: " + storageDir);

        if (storageDir == null) {
            return null;
        }

        try {
            // Get saved traces, look for any file named "lanviza-stacktrace"
            File dir = new File(storageDir + "/");
            names = dir.list(new PrefixFilter("lanviza-stacktrace"));

            if (names != null && names.length > 0) {
                logDebug("Found " + names.length + " traces");
            } else {
                logDebug("No previous stack traces found");
            }
        } catch (Exception e) {
            logError("Can't send old exceptions", e);
        }

        return names;
    }

    /**
     * The token goes both into the file name and into the saved payload, and it is passed on to
     * the uploader.
     */
    public void sendError(String sessionToken, Throwable throwable) {
        try {
            String stackTrace = StackTraces.toStackTrace(throwable);
            String message = StackTraces.extractMessage(stackTrace);

            JSONObject data = new JSONObject();

            data.put("timestamp", System.currentTimeMillis() / 1000);
            data.put("message", message);
            data.put("stackTrace", stackTrace);

            // Written before sending, so a send that never completes still leaves the trace on
            // disk; the file is deleted once the service has it.
            File file = saveTrace(sessionToken, data);

            Log.i(LogTags.TAG, "Sending crash " + data.toString());

            // With no storage directory the file is null, so the send gets a null callback instead
            // of a FileCrashReport.
            uploader.send(data.toString(), sessionToken, file == null ? null : new FileCrashReport(file.getAbsolutePath()));

        } catch (JSONException e) {
            // Only JSONException is caught here; any other exception from saving or sending
            // reaches the caller.
            Log.e(LogTags.TAG, "Ouch! JSON Exception", e);
        }
    }

    private File saveTrace(String sessionToken, JSONObject data) throws JSONException {
        // A null return tells sendError that there is no file to attach.
        if (storageDir == null)
            return null;

        // The name is "lanviza-stacktrace.<token>.<millis>". The prefix must match the filter in
        // findSavedTraces, and the millisecond suffix keeps repeated crashes in one session from
        // overwriting each other.
        File file = new File(storageDir + "/" + "lanviza-stacktrace." + sessionToken + "." + System.currentTimeMillis());
        JSONObject savedCrash = new JSONObject();
        savedCrash.put("sessionToken", sessionToken);
        savedCrash.put("data", data);

        FileUtils.tryWriteBytes(file, savedCrash.toString().getBytes());
        Log.i(LogTags.TAG, "Saved stack trace to " + file.getAbsolutePath());
        // Returned so that sendError can hand its absolute path to FileCrashReport.
        return file;
    }

    private static void logDebug(String message) {
        Log.v(LogTags.TAG, message);
    }

    private static void logError(String message, Throwable throwable) {
        Log.e(LogTags.TAG, message, throwable);
    }
}
