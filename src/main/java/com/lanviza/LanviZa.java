package com.lanviza;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.lanviza.session.SessionManager;

import java.io.File;
import java.net.URI;
import java.util.Map;

/**
 * What an app calls: records a session of the app and sends it to the service.
 */
public class LanviZa {

    /**
     * One manager for the whole process: every static call below goes to it, so its state is
     * shared by the whole app.
     */
    private static final SessionManager manager = new SessionManager();

    /**
     * Decides which log lines become session events.
     */
    public interface LogEventFilter {
        /**
         * Returning true keeps the log line as a session event.
         */
        boolean accept(String level, String tag, String message);
    }

    public static void begin(Context context, String appToken) {
        manager.begin(context, appToken);
    }

    public static void beginWithMetadata(Context context, String appToken, Map metadata) {
        manager.beginWithMetadata(context, appToken, metadata);
    }

    public static void stop() {
        manager.endSession();
    }

    /**
     * Can be null when no session has started, as ExampleHost checks.
     */
    public static String getSessionUrl() {
        return manager.getSessionUrl();
    }

    public static void addSessionListener(SessionStateListener listener) {
        manager.addSessionListener(listener);
    }

    public static void setEndpoint(String redirectUrl) {
        manager.setEndpoint(redirectUrl);
    }

    public static void setScreenName(String name) {
        manager.setScreenName(name);
    }

    public static void addEvent(String correlationId, Map metadata) {
        manager.addEvent(correlationId, metadata);
    }

    public static void addUserId(String userId) {
        manager.addUserId(userId);
    }

    public static void setUserProperty(String identity) {
        manager.setUserProperty(identity);
    }

    public static boolean hasUserProperty(String key, String value) {
        return manager.hasUserProperty(key, value);
    }

    public static void logEvent(String eventName) {
        manager.logEvent(eventName);
    }

    public static void addNetworkEvent(URI uri, String method, int responseCode, long startTime, long endTime, long sent, long received, String error) {
        manager.addNetworkEvent(uri, method, responseCode, startTime, endTime, sent, received, error);
    }

    public static void updateLocation(Location location) {
        manager.updateLocation(location);
    }

    public static void logSystemEvent(String tag, String text) {
        manager.logSystemEvent(tag, text);
    }

    public static void addFile(File file) {
        manager.addFile(file);
    }

    public static void setLogEventFilter(LogEventFilter filter) {
        manager.setLogEventFilter(filter);
    }

    public static void trackView(View view) {
        manager.trackView(view);
    }

    /**
     * An Integer, so a null id is passed on to the manager as it is.
     */
    public static void trackViewId(Integer id) {
        manager.trackViewId(id);
    }

    public static void runScreenshotTask() {
        manager.runScreenshotTask();
    }

    public static void logThrowable(Throwable throwable) {
        manager.logThrowable(throwable);
    }

    public static void setFeedbackOptions(FeedbackOptions options) {
        manager.setFeedbackOptions(options);
    }

    /**
     * Goes to a different manager call than stop, which calls endSession.
     */
    public static void stopSessionRecording() {
        manager.stopSessionRecording();
    }

    public static void sendFeedback(String text) {
        manager.sendFeedback(text);
    }

    public static boolean isMetricsEnabled(Context context) {
        return manager.isMetricsEnabled(context);
    }
}
