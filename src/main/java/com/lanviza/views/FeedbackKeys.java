package com.lanviza.views;

/**
 * Names of request fields, bundle entries, preferences and the texts the SDK shows or logs.
 */
public final class FeedbackKeys {

    // request fields
    public static final String APP_TOKEN = "appToken";
    /**
     * Field names the service reads; renaming one changes the request it receives.
     */
    public static final String SDK_VERSION = "sdkVersion";
    /**
     * Same text as SDK_VERSION; renaming SDK_VERSION renames both.
     */
    public static final String VERSION_KEY = SDK_VERSION;
    public static final String SDK_TYPE = "sdkType";
    public static final String API_VERSION = "apiVersion";
    public static final String FEATURES = "features";
    public static final String START_TIME = "startTime";
    public static final String DEVICE_DATA = "deviceData";
    public static final String INSTALL_SOURCE = "installSource";
    public static final String METADATA = "metadata";
    public static final String ANONYMOUS_SESSION_TOKEN = "anonymousSessionToken";
    /**
     * Same text as SCREEN_NAME below; the two are separate constants, so keep them in step.
     */
    public static final String KEY_SCREEN_NAME = "screenName";
    public static final String CRASH_METHOD = "postCrash";

    // start reply fields and the preferences that keep them
    public static final String RESPONSE_ENDPOINT = "endpoint";
    public static final String RESPONSE_ENDPOINT_EXPIRY = "endpointExpiry";
    /**
     * Same text as the reply fields above. A stored preference keeps its old key, so renaming it
     * loses what earlier runs saved.
     */
    public static final String PREF_ENDPOINT = "endpoint";
    public static final String PREF_ENDPOINT_EXPIRY = "endpointExpiry";

    // feedback bundle entries
    public static final String BUNDLE_ID = "lanviza.bundleId";
    /**
     * Saved crash traces carry their token under this same name.
     */
    public static final String SESSION_TOKEN = "sessionToken";
    public static final String ELAPSED_TIME = "elapsedTime";
    public static final String FEEDBACK_OPTIONS = "feedbackOptions";
    public static final String ENDPOINT_CLIENT = "endpointClient";
    public static final String SCREEN_NAME = "screenName";
    public static final String SCREENSHOT = "screenshot";
    public static final String TESTER_EMAIL = "testerEmail";
    public static final String VIDEO_SETTINGS = "videoSettings";
    public static final String USER_ATTRIBUTES = "userAttributes";
    public static final String PACKAGE_NAME = "packageName";
    public static final String VERSION_NAME = "versionName";
    public static final String VERSION_CODE = "versionCode";
    public static final String DEVICE_INFO = "deviceInfo";
    public static final String IDENTITY = "identity";
    public static final String LOGS = "logs";

    // texts
    public static final String DIALOG_TITLE = "Feedback";
    public static final String DIALOG_MESSAGE = "Would you like to provide feedback?";
    public static final String SHAKE_LOG_MESSAGE = "Shake detected, asking for feedback";
    public static final String OPEN_LOG_MESSAGE = "Opening the feedback screen";
    public static final String MSG_SCREENSHOT_SKIPPED = "Screenshot skipped, the screen has not changed";
    public static final String MSG_SCREENSHOT_SEND_FAILED = "Failed to send a screenshot";

    /** The command LogcatReader runs: logcat's time format, which its parser reads. */
    public static final String LOGCAT_COMMAND = "logcat -v time";
    public static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    /**
     * Constants only; never instantiated.
     */
    private FeedbackKeys() {
    }
}
