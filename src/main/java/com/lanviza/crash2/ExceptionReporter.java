package com.lanviza.crash2;

import android.content.Context;

import com.lanviza.lifecycle.Session;
import com.lanviza.lifecycle.SessionModule;
import com.lanviza.upload.EventLogger;
import com.lanviza.views.StackTraces;

import java.util.HashMap;

/**
 * This class listens to errors from session, and reports a maximum of {@link #MAX_REPORTS}
 * between two context resumes
 */
public class ExceptionReporter extends SessionModule {

    /** the maximum number of reported exceptions */
    static final int MAX_REPORTS = 5;

    private static final String SOURCE = "developer";
    private static final String LOGS = "logs";

    /** the session to report events for */
    private final Session controller;

    /** the current number of reported exceptions */
    private int reportCount = 0;

    /**
     * Constructor
     * @param $controller the session that owns us
     */
    public ExceptionReporter(Session $controller) {
        controller = $controller;
    }

    @Override
    public void onContextReady(Context context) {
        // Each resume starts a new window, so up to MAX_REPORTS errors are reported again after
        // every resume.
        reportCount = 0;
    }

    @Override
    public void onError(Throwable ex) {
        reportThrowable(ex);
    }

    /**
     * Report the exception, only if reportCount is less than {@link #MAX_REPORTS}
     * @param exception an Exception to report
     */
    private void reportThrowable(Throwable exception) {
        if (reportCount < MAX_REPORTS) {
            // dispatch custom event #24
            EventLogger logger = controller.getEventLogger();
            // Without a logger the error is dropped and not counted, so it does not use up the
            // quota.
            if (logger == null) {
                return;
            }
            HashMap<String, Object> values = new HashMap<String, Object>(2);
            values.put("throwable", StackTraces.toStackTrace(exception));
            values.put("source", SOURCE);
            logger.addEventWithData(24, "data", values);
            // Counted only after the event was handed to the logger, so a report that could not be
            // sent leaves the count unchanged.
            ++reportCount;
        }
    }
}
