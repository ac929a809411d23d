package com.lanviza.lifecycle;

import com.lanviza.network.client.ClientFactory;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.options.CaptureSettings;
import com.lanviza.screenshot.ViewFilter;
import com.lanviza.session.SessionRecorder;
import com.lanviza.session.SessionStore;
import com.lanviza.upload.EventLogger;

import java.util.Map;

import org.json.JSONObject;

/**
 * What the SDK's parts may ask of the running session.
 */
public interface Session {

    /**
     * Part of what the SDK's modules may ask of the running session.
     */
    boolean isGuardActive();

    SessionStore getStore();

    SessionRecorder getRecorder();

    String getFilesPath();

    JSONObject getDeviceInfo();

    /**
     * True while the session runs.
     */
    boolean isActive();

    long getStartTime();

    /** The session URL. */
    String getSessionUrl();

    String getEndpointUrl();

    String getUserId();

    /**
     * Read by LocationTracker on every tick. The value can change during a session.
     */
    String getScreenName();

    String getAppToken();

    String getVersionCode();

    String getVersionName();

    String getDisplayName();

    String getPackageName();

    String getTesterId();

    CaptureSettings getSettings();

    ClientFactory getClientFactory();

    /**
     * The queue that every monitor logs into.
     */
    EventLogger getEventLogger();

    /**
     * The client for the session's endpoint.
     */
    EndpointClient getClient();

    ViewFilter getViewFilter();

    String getPlatform();

    String getTesterEmail();

    Map getUserAttributes();

    String getIdentity();

    String getLogs();
}
