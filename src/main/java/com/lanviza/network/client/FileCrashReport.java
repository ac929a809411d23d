package com.lanviza.network.client;

import com.lanviza.network.request.Callback;

import java.io.File;

/**
 * Deletes a saved report (a crash or a feedback) once the service has it.
 */
public class FileCrashReport extends Callback {

    private final String path;

    public FileCrashReport(String path) {
        this.path = path;
    }

    @Override
    public void onSuccess(String body) {
        // Deletes only on success, so after a failure the report file stays on disk.
        new File(path).delete();
    }
}
