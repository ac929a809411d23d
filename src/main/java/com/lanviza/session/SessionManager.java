/*
 * Drives one recording session at a time for the host app. A call to begin, or a lifecycle resume
 * with no active session, builds a start request and posts it to the server. handleServerResponse
 * then either starts the session and installs periodic hooks, or handles a failure code by showing
 * an update dialog, switching endpoint or storing the error. Events from hooks, log readers and
 * public calls go into eventQueue, which is replaced on every start, while modules registered in
 * moduleRegistry are notified at each stage and read the manager's state through sessionCallbacks.
 * Lifecycle callbacks pause and resume the hooks, stop the session after backgroundTimeoutMs in
 * background, and sessionEnded keeps start requests from overlapping.
 */
package com.lanviza.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanviza.FeedbackOptions;
import com.lanviza.LogTags;
import com.lanviza.SessionMetadata;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZa;
import com.lanviza.actions.ActionModule;
import com.lanviza.cache.CacheModule;
import com.lanviza.cache.CacheSource;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.StackTraceStore;
import com.lanviza.crash.SessionGuard;
import com.lanviza.event.CaptureEvent;
import com.lanviza.event.LogEvent;
import com.lanviza.event.ErrorEvent;
import com.lanviza.event.SessionEvent;
import com.lanviza.files.SessionFiles;
import com.lanviza.device.LibraryDetector;
import com.lanviza.device.BatteryMonitor;
import com.lanviza.hooks.monitors.ActivityMonitor;
import com.lanviza.hooks.monitors.AppStateTracker;
import com.lanviza.hooks.monitors.ConnectivityTracker;
import com.lanviza.hooks.monitors.DeviceStateMonitor;
import com.lanviza.hooks.monitors.HttpTracker;
import com.lanviza.hooks.monitors.LocationTracker;
import com.lanviza.hooks.monitors.NetworkMonitor;
import com.lanviza.hooks.monitors.PhoneStateMonitor;
import com.lanviza.hooks.monitors.SensorTracker;
import com.lanviza.hooks.monitors.WifiMonitor;
import com.lanviza.network.client.ClientFactory;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.client.NetworkUtils;
import com.lanviza.network.request.Callback;
import com.lanviza.network.request.Request;
import com.lanviza.lifecycle.ActivityProvider;
import com.lanviza.lifecycle.Session;
import com.lanviza.lifecycle.SessionModule;
import com.lanviza.log.LogfileReader;
import com.lanviza.log.LogFilter;
import com.lanviza.log.LogSink;
import com.lanviza.log.BaseLogReader;
import com.lanviza.log.LogcatReader;
import com.lanviza.network.NetworkTracker;
import com.lanviza.upload.BackgroundUploader;
import com.lanviza.upload.EventLogger;
import com.lanviza.session2.StartSessionError;
import com.lanviza.screenshot.DeviceState;
import com.lanviza.screenshot.ScreenshotCapture;
import com.lanviza.screenshot.ViewFilter;
import com.lanviza.session.feedback.FeedbackController;
import com.lanviza.options.CaptureSettings;
import com.lanviza.options.OptionsParser;
import com.lanviza.crash2.ExceptionReporter;
import com.lanviza.userdata.UserData;
import com.lanviza.util.AppEnvironment;
import com.lanviza.views.AccountUtils;
import com.lanviza.views.FeedbackKeys;
import com.lanviza.views.PackageUtils;
import com.lanviza.views.StackTraces;
import com.lanviza.views.WindowCallbackWrapper;
import com.lanviza.views.WindowReflection;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the crash listener passed to SessionGuard.install, so onCrash is called with the
 * crashing thread and throwable while it is installed.
 */
public class SessionManager implements CrashListener {

    public static final String DISCARD_TEST_TAG = "TS_DISCARD_TEST";

    /**
     * Log tag that LogEventListener treats as a control message carrying a view id rather than as
     * a log line.
     */
    private static final String SECURE_VIEW_ID_KEY = "lanviza-secure-viewid";
    private static final String SERVICES_URL = "https://api.lanviza.com/services/";
    /**
     * Rebuilt from the application context on every startSessionWith; the monitors, the feedback
     * form and NetworkUtils take their system services from it.
     */
    private DeviceInfo deviceInfo;

    private Context appContext;
    private String appToken;
    /**
     * Starts at the default and is replaced by begin through loadEndpoint and by setEndpoint;
     * every place that changes it also rebuilds apiClient, which would otherwise keep posting to
     * the old address.
     */
    String endpointUrl = SERVICES_URL;

    private com.lanviza.views.DeviceInfo deviceDataCollector = new com.lanviza.views.DeviceInfo();
    private ClientFactory requestFactory = new ClientFactory();
    /**
     * Built from the default endpoint at construction; begin, setEndpoint and updateRequestFactory
     * replace it with a client for the current endpointUrl.
     */
    EndpointClient apiClient = requestFactory.create(endpointUrl);

    /**
     * Replaced by a new instance on every startSessionWith, so any object that captured the old
     * reference keeps writing to the old queue.
     */
    EventLogger eventQueue = new EventLogger();
    private ScreenshotCapture screenshotTask;

    /**
     * Created anew on every start because installHooks schedules it on the session timer, and a
     * java.util.TimerTask can be scheduled only once.
     */
    private com.lanviza.device.ListenerDispatcher eventScheduler;
    /**
     * Set only when installHooks adds it; screenshot callbacks feed sent capture sizes into it and
     * skip it while it is null.
     */
    private SensorTracker sensorTracker;
    /**
     * Created in startSessionWith with that session's queue; updateLocation ignores locations
     * while it is still null.
     */
    private NetworkMonitor networkMonitor;

    private SessionMetadata sessionMetadata = new SessionMetadata();

    /**
     * Shared day format used by loadEndpoint to parse the stored expiry of a redirect endpoint.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Null until the first successful start response; loadCachedOptions and loadCachedTesterId
     * fall back to shared preferences while it is null.
     */
    SessionStore sessionInfo;
    /**
     * Parsed in applyOptions from the cached or server options string; null until then, which
     * updateLocation, showFeedbackIfEnabled and onBackgrounded check before use.
     */
    private CaptureSettings sessionOptions;

    /**
     * Wall-clock millis of the last startSessionWith; isActive, network event times, feedback
     * times and log timestamps are all measured from it.
     */
    private long sessionStartTime;

    /**
     * A cancelled Timer rejects new tasks, so onBackground builds a new one each time and
     * stopHooks drops the reference after cancelling it.
     */
    private Timer backgroundTimer;
    private TimerTask backgroundTimerTask;

    // log reader
    BaseLogReader logReader;
    /**
     * Set from the fail response of a start request whose code has no handling of its own.
     */
    StartSessionError startSessionError;
    final LogEventListener logListener = new LogEventListener();

    private FeedbackOptions feedbackOptions;
    /**
     * Its listener gets the update result and restarts the session through restartSession, but
     * only when no session is currently active.
     */
    private UpdateChecker newVersionDialog = new UpdateChecker(new UpdateChecker.UpdateListener() {
        @Override
        public void onUpdateResult(int result) {
            if (!sessionCallbacks.isActive()) {
                restartSession(result);
            }
        }
    });
    FeedbackController feedbackForm;

    /**
     * Holds SessionStateListener instances; each is told the session URL after every successful
     * start.
     */
    private List sessionListeners = new ArrayList();

    /**
     * Replaced with a fresh recorder by stopSession; isActive, the queue sender and installHooks
     * all read the current one.
     */
    private SessionRecorder sessionState = new SessionRecorder();

    /**
     * Last screen name recorded; setScreenName compares against it so only changes produce events.
     */
    private String currentScreenName = null;

    /**
     * resumeIfNeeded acts only when this and paused are both false.
     */
    private boolean inBackground = false;

    /**
     * Set by onForegrounded and cleared by onActivityStopped; while set, resumeIfNeeded neither
     * resumes hooks nor starts a session.
     */
    private boolean paused = false;

    /**
     * True when no start request is in flight. The start paths set it false, and
     * apiCallback.onComplete or a fail response set it back, so a second start during a pending
     * request is refused.
     */
    private boolean sessionEnded = true;

    /**
     * Optional app filter that LogEventListener applies after the built-in LogFilter; null accepts
     * everything that filter passed.
     */
    private LanviZa.LogEventFilter logEventFilter = null;

    /**
     * Default 180 * 1000 = 180000 ms, three minutes in background before the session is stopped; a
     * successful start response may replace it with its backgroundTimeUntilStopSession value.
     */
    public int backgroundTimeoutMs = 180 * 1000;

    /**
     * Fan-out target for all the notify calls in this class; the constructor fills it with the
     * modules.
     */
    com.lanviza.views.ListenerDispatcher moduleRegistry = new com.lanviza.views.ListenerDispatcher();
    /**
     * Turns logEvent names into queue events; startSessionWith points it at each new queue through
     * setLogger.
     */
    private final EventQueue methodQueue = new EventQueue();
    /**
     * Created once by beginWithMetadata and registered with the Application; resumeIfNeeded and
     * the update dialog ask it for the current activity.
     */
    private ActivityProvider lifecycleCallbacks;

    /**
     * Receives the app lifecycle from ActivityProvider and maps it onto background stop timers,
     * pause and resume, screen names and dialog handling.
     */
    SessionModule activityLifecycleListener = new SessionModule() {
        @Override
        public void onBackground() {
            // Records the event and flushes the queue before hooks pause. The session is then
            // stopped only if the timer below fires before onContextReady cancels it.
            eventQueue.addEventOfType(4);
            eventQueue.flush();
            onBackgrounded();
            logVerbose("backgroundTimer started " + backgroundTimeoutMs + " (ms)");
            // A new Timer is made every time because stopHooks cancels the previous one, and a
            // cancelled Timer cannot schedule again.
            backgroundTimer = new Timer("lanviza-background-timer");
            backgroundTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The end event is added only if the session is still active, but stopSession
                    // runs either way.
                    if (sessionCallbacks.isActive()) {
                        eventQueue.addEventOfType(17);
                    }
                    stopSession();
                    if (backgroundTimer != null) {
                        backgroundTimer.cancel();
                    }
                }
            };
            // With the default 180000 ms, a session left in background for three minutes is
            // stopped; returning earlier cancels this task.
            backgroundTimer.schedule(backgroundTimerTask, backgroundTimeoutMs);
        }

        @Override
        public void onContextReady(Context context) {
            // Cancels any pending background stop before resuming, so coming back within the
            // timeout keeps the same session.
            stopHooks();
            onActivityStarted();
            if (eventQueue != null) {
                eventQueue.addEventOfType(5);
            }
        }
        @Override
        public void onContextPaused(Context context) {
            // Closes the feedback and update dialogs as this context goes away; onActivityChanged
            // reopens them on the next activity.
            moduleRegistry.notifyContextClosed(context);
            if (feedbackForm != null) {
                feedbackForm.cancelFeedbackDialog();
            }
            if (newVersionDialog.hasUpdate()) {
                newVersionDialog.dismissDialog();
            }
        }
        @Override
        public void onActivityChanged(Activity currentActivity) {
            // Modules learn the new activity first, then the feedback dialog and any pending
            // update dialog are shown again on it.
            moduleRegistry.notifyActivity(currentActivity);
            if (feedbackForm != null) {
                feedbackForm.reopenDialog();
            }
            if (newVersionDialog.hasUpdate()) {
                logVerbose("Recreating NewVersionDialog onActivityResumed");
                newVersionDialog.showUpdateDialog(currentActivity);
            }
        }

        @Override
        public void onScreenChanged(String screenName) {
            // Screen changes reported by the lifecycle provider go through the same change check
            // as the public setScreenName.
            setScreenName(screenName);
        }
    };

    /**
     * Bridge through which modules and trackers read the manager's state. Each getter reads the
     * current field, so it follows objects that are replaced, such as eventQueue, apiClient and
     * sessionState.
     */
    final Session sessionCallbacks = new Session() {

        @Override
        public boolean isGuardActive() {
            return SessionGuard.isHandling();
        }

        @Override
        public SessionStore getStore() {
            return sessionInfo;
        }

        @Override
        public SessionRecorder getRecorder() {
            return sessionState;
        }

        @Override
        public String getFilesPath() {
            // Returns null when the app has no files directory; the result feeds the crash store,
            // session files and queue persistence.
            File files = appContext.getFilesDir();
            return files == null ? null : files.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceInfo() {
            // Collected fresh on each call from the application context; it is sent as device data
            // in start, restart and crash requests.
            return deviceDataCollector.getDeviceInfo(appContext);
        }

        @Override
        public boolean isActive() {
            // Active means a session id exists and either the cap is -1 (no limit) or now is
            // within the cap after start. For example, a start at 1000 with a cap of 60000 stays
            // active until 61000 ms.
            String sessionId = getRecorder().getSessionId();
            if (sessionId == null) {
                return false;
            }

            long sessionLength = sessionOptions.getSessionLengthCap();
            if (sessionLength == -1) {
                return true;
            }

            return (System.currentTimeMillis() <= sessionStartTime + sessionOptions.getSessionLengthCap());
        }

        @Override
        public long getStartTime() {
            return sessionStartTime;
        }

        @Override
        public String getSessionUrl() {
            return getRecorder().getSessionUrl();
        }

        @Override
        public String getEndpointUrl() {
            return endpointUrl;
        }

        @Override
        public String getUserId() {
            return userData.getUserId();
        }

        @Override
        public String getScreenName() {
            return currentScreenName;
        }

        @Override
        public String getAppToken() {
            return appToken;
        }

        @Override
        public String getVersionCode() {
            return String.valueOf(PackageUtils.getVersionCode(appContext));
        }

        @Override
        public String getVersionName() {
            return PackageUtils.getVersionName(appContext);
        }

        @Override
        public String getDisplayName() {
            String packageName = PackageUtils.getPackageName(appContext);
            // Resolved through the package manager saved in deviceInfo, so it works only after
            // startSessionWith has built deviceInfo.
            return PackageUtils.getAppName(deviceInfo.packageManager, packageName);
        }

        @Override
        public String getPackageName() {
            return PackageUtils.getPackageName(appContext);
        }

        @Override
        public String getTesterId() {
            // Zero, the default when no id is stored, and negative values give null, so requests
            // then carry no tester id.
            int testerId = loadCachedTesterId(appContext);
            return testerId > 0 ? String.valueOf(testerId) : null;
        }

        @Override
        public CaptureSettings getSettings() {
            return sessionOptions;
        }

        @Override
        public ClientFactory getClientFactory() {
            return requestFactory;
        }

        @Override
        public EventLogger getEventLogger() {
            return eventQueue;
        }

        @Override
        public EndpointClient getClient() {
            return apiClient;
        }

        @Override
        public ViewFilter getViewFilter() {
            return viewTracker;
        }

        @Override
        public String getPlatform() {
            return "0";
        }

        @Override
        public String getTesterEmail() {
            // Reads the email user attribute and casts it to String; an absent attribute gives
            // null.
            return (String) userData.getAttributes().get("email");
        }

        @Override
        public Map getUserAttributes() {
            return userData.getAttributes();
        }

        @Override
        public String getIdentity() {
            return userData.getUserId();
        }

        @Override
        public String getLogs() {
            return null;
        }

    };

    NetworkTracker networkTracker = null;

    /**
     * Handles the response to every start request posted by startSessionWith and restartSession.
     */
    private Callback apiCallback = new Callback() {
        @Override
        public void onSuccess(String json) {
            handleServerResponse(json);
        }

        @Override
        public void onFailure(Throwable e, String body) {
            // On failure the queue is started in offline mode and modules are reset, so events
            // keep being collected even though there is no session.
            logVerbose("Could not connect to server endpoint " + endpointUrl + ", setting event queue to offline mode");
            eventQueue.addEventOfType(1);
            eventQueue.start();
            eventQueue.enableOfflineMode();
            moduleRegistry.notifyReset();
        }

        @Override
        public void onComplete() {
            // Reopens the start guard after a request completes, whatever the result.
            sessionEnded = true;
        }
    };

    /**
     * Library detector
     */
    private final LibraryDetector libraryDetector = new LibraryDetector();

    /**
     * Holds tracked views and view ids; trackView, trackViewId and the secure-view log control
     * lines add to it, and each window wrapper and screenshot capture receives it.
     */
    private ViewFilter viewTracker = new ViewFilter();

    UserData userData;

    /**
     * Reset by stopSession; isMetricsEnabled asks it whether metrics are on for a context.
     */
    private final CacheSource cacheSource;

    public SessionManager() {
        // Each module added below gets the moduleRegistry notifications sent throughout this
        // class: context ready, start response, activity, crash, error, file, reset and stop.
        networkTracker = new NetworkTracker(sessionCallbacks);
        moduleRegistry.addListener(networkTracker);
        userData = new UserData(sessionCallbacks);
        cacheSource = new CacheSource();
        moduleRegistry.addListener(userData);
        moduleRegistry.addListener(cacheSource);
        moduleRegistry.addListener(new ExceptionReporter(sessionCallbacks));
        moduleRegistry.addListener(new CacheModule(sessionCallbacks));
        moduleRegistry.addListener(new BatteryMonitor(sessionCallbacks));
        moduleRegistry.addListener(new ActionModule(sessionCallbacks));
        moduleRegistry.addListener(new SessionFiles());
    }

    private void stopHooks() {
        // Cancels the pending background stop. The timer is set to null so the next onBackground
        // builds a fresh one.
        if (backgroundTimerTask != null) {
            backgroundTimerTask.cancel();
        }

        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    private boolean isAutoUpdateActivity(Activity currentActivity) {
        // Matched by exact simple class name, so any class named AutoUpdateActivity matches,
        // whatever its package.
        return (currentActivity != null && currentActivity.getClass().getSimpleName().contentEquals("AutoUpdateActivity"));
    }

    public void trackView(View view) {
        viewTracker.addTrackedView(view);
    }

    public void trackViewId(Integer id) {
        viewTracker.addViewId(id);
    }

    public void addNetworkEvent(URI uri, String method, int responseCode, long startTime, long endTime, long sent, long received, String error) {
        // While no session is active the event is dropped, with only a debug log.
        if (!sessionCallbacks.isActive()) {
            Log.d(LogTags.TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        Map params = new HashMap(2);
        params.put("errorCode", "-1");
        params.put("errorMessage", error);
        params.put("host", uri.getHost());
        params.put("method", method);
        params.put("received", String.valueOf(received));
        params.put("responseCode", String.valueOf(responseCode));
        // Response time is endTime minus startTime in the caller's units. The event time is whole
        // seconds since session start, truncated by long division: a request starting 2500 ms
        // after start gets 2.
        params.put("responseTime", String.valueOf(endTime - startTime));
        params.put("sent", String.valueOf(sent));
        params.put("url", uri.toString());

        CaptureEvent network = new CaptureEvent(24, params);
        network._setTimestamp((startTime - sessionStartTime) / 1000L);
        eventQueue.addEvent(network);
    }

    public void stopSessionRecording() {
        if (feedbackForm != null) {
            // Only opens the feedback form directly when one exists; nothing else is stopped here.
            feedbackForm.openFeedbackDirectly();
        }
    }

    public void logEvent(String eventName) {
        // The name goes to methodQueue, which writes it into whichever queue the last session
        // start gave it.
        this.methodQueue.reportMethod(eventName);
    }

    public boolean isMetricsEnabled(Context context) {
        return cacheSource.isEnabled(context);
    }

    public void setLogEventFilter(LanviZa.LogEventFilter filter) {
        this.logEventFilter = filter;
    }

    public void setScreenName(final String name) {
        // Only a change of name records an event, so reporting the current screen again adds
        // nothing.
        if (currentScreenName == null || !currentScreenName.equals(name)) {
            currentScreenName = name;
            Map params = new HashMap(2);
            params.put("name", name);
            CaptureEvent event = new CaptureEvent(18, params);
            eventQueue.addEvent(event);
        }
    }

    public void setRequestFactory(ClientFactory requestFactory) {
        // Does not rebuild apiClient; the factory takes effect at the next begin, setEndpoint or
        // session start, where it is used again.
        this.requestFactory = requestFactory;
    }

    public void updateRequestFactory(ClientFactory requestFactory) {
        this.requestFactory = requestFactory;
        // Unlike setRequestFactory, this rebuilds the client at once for the current endpoint.
        apiClient = this.requestFactory.create(endpointUrl);
    }

    private Request buildBaseFeedbackRequest() {
        Request body = new Request();
        // Fields shared by every start, restart, feedback and crash request. isService is sent as
        // 1 or 0, and the detected libraries are joined with commas.
        body.put(FeedbackKeys.APP_TOKEN, appToken);
        body.put(FeedbackKeys.SDK_VERSION, "20180523-1b223a6-1.7.1");
        body.put(FeedbackKeys.SDK_TYPE, String.valueOf(2));
        body.put("platform", sessionCallbacks.getPlatform());
        body.put("bundleVersion", sessionCallbacks.getVersionCode());
        body.put("bundleShortVersion", sessionCallbacks.getVersionName());
        body.put("bundleDisplayName", sessionCallbacks.getDisplayName());
        body.put("bundleIdentifier", sessionCallbacks.getPackageName());
        body.put("testerId", sessionCallbacks.getTesterId());
        body.put("isService", AppEnvironment.isService(appContext) ? "1" : "0");
        String features = TextUtils.join(",", libraryDetector.getDetected());
        body.put(FeedbackKeys.FEATURES, features);
        String hashedEmails = AccountUtils.hashAccountEmails(appContext);
        body.put("hashedEmails", hashedEmails);

        return body;
    }

    private String loadCachedOptions(Context context) {
        // The session store from the last successful start wins; before that, the options saved in
        // shared preferences are used, or null when none were saved.
        if (sessionInfo != null) {
            return sessionInfo.getOptions();
        }

        Context ctx = context.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
        return prefs.getString("options", null);
    }

    private int loadCachedTesterId(Context context) {
        if (sessionInfo == null) {
            Context ctx = context.getApplicationContext();
            SharedPreferences prefs = ctx.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
            // Reads the tester id saved in shared preferences before any session store exists; 0
            // means none was saved.
            return prefs.getInt("testerId", 0);
        }

        return sessionInfo.getTesterId();
    }

    public void begin(Context context, String appToken) {
        // Same as beginWithMetadata with no metadata, so the crash reporter stays on and the
        // feedback form follows the server option.
        beginWithMetadata(context, appToken, null /* metadata */);
    }

    public void beginWithMetadata(Context context, String appToken, Map metadata) {
        // Refused only while a session is active and no start request is pending.
        if (sessionCallbacks.isActive() && sessionEnded) {
            logVerbose("Can't call begin, try calling LanviZa.stop() before");
            return;
        }

        // Without the INTERNET permission the call returns before any endpoint, callback or
        // session is set up.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.e(LogTags.TAG, "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        // A stored redirect endpoint is used until its expiry day, and apiClient is rebuilt for
        // it.
        endpointUrl = loadEndpoint(context, endpointUrl);
        apiClient = requestFactory.create(endpointUrl);
        this.appToken = appToken;

        // Lifecycle callbacks are registered only once per manager, and only on API level 14 or
        // later, where Application.registerActivityLifecycleCallbacks exists.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new ActivityProvider(context, activityLifecycleListener);

            if (Build.VERSION.SDK_INT >= 14) {
                Application app = (Application) context.getApplicationContext();
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }

        // The first start carries no previous session URL; later starts from resumeIfNeeded pass
        // the one saved by stopSession.
        startSessionWith(context, null, metadata);
    }

    private void restartSession(int reason) {
        // Re-posts a start request with the existing start time and an option telling the server
        // to ignore the update, then records an ErrorEvent with the update result.
        if (!sessionEnded) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }

        sessionEnded = false;
        logVerbose("Restarting Session With No Upgrade");
        Request body = buildBaseFeedbackRequest();
        body.put(FeedbackKeys.START_TIME, String.valueOf(sessionStartTime));
        body.put(FeedbackKeys.DEVICE_DATA, sessionCallbacks.getDeviceInfo().toString());
        body.put(FeedbackKeys.INSTALL_SOURCE, PackageUtils.getInstallSource(appContext));
        body.put("wifi", NetworkUtils.isWifiOn() ? "on" : "off");
        body.put("identity", userData.buildIdentifyRequest());

        JSONObject options = null;
        try {
            // org.json accepts the single-quoted literal; if parsing fails, the request simply
            // goes out without options.
            options = new JSONObject("{'ignore-auto-update':true}");
            body.put("options", options.toString());
        } catch (JSONException e) {
        }

        apiClient.post(body, apiCallback);
        if (eventQueue != null) {
            eventQueue.addEvent(new ErrorEvent(reason));
        }
    }

    public void sendFeedback(String text) {
        // Seconds since session start as a float: 1500 ms after start gives 1.5.
        float feedbackTimestamp = (System.currentTimeMillis() - sessionStartTime) / 1000.0f;
        Request body = buildBaseFeedbackRequest();
        // The current recorder's session id is sent, so feedback sent while no session exists
        // carries whatever id a fresh recorder reports.
        body.put("sessionToken", sessionState.getSessionId());
        body.put("text", text);
        body.put("timestamp", String.valueOf(feedbackTimestamp));
        apiClient.postFeedback(body, new Callback() {
            @Override
            public void onSuccess(String body) {
                Log.v(LogTags.TAG, "Nice! Feedback sent " + body);
            }

            @Override
            public void onFailure(Throwable throwable, String body) {
                Log.e(LogTags.TAG, "Failed to send user feedback: " + body, throwable);
            }
        });
    }

    public void updateLocation(Location location) {
        // Locations are dropped until a session has options and a network monitor, and whenever
        // GPS capture is off.
        if (sessionOptions == null || networkMonitor == null) {
            return;
        }

        if (!sessionOptions.isGpsEnabled()) {
            return;
        }

        // The monitor keeps the location and publishes it to the queue it was built with.
        networkMonitor.setLocation(location);
        networkMonitor.publish();
    }

    public void addUserId(String userId) {
        // Only records the id as a queue event; setUserProperty is what changes the stored user
        // id.
        HashMap params = new HashMap(1);
        params.put("name", userId);
        CaptureEvent userIdEvent = new CaptureEvent(25, params);
        eventQueue.addEvent(userIdEvent);
    }

    public void setUserProperty(String identity) {
        userData.setUserId(identity);
    }

    public boolean hasUserProperty(String key, String value) {
        return userData.setAttribute(key, value);
    }

    public void addEvent(String correlationId, final Map metadata) {
        userData.setCorrelationId(correlationId, metadata);
    }

    public String getSessionUrl() {
        return sessionCallbacks.getSessionUrl();
    }

    public void endSession() {
        // The end event is added only while active, but stopSession runs regardless.
        if (sessionCallbacks.isActive()) {
            eventQueue.addEventOfType(19);
        }

        stopSession();
    }

    private String previousSessionUrl;

    private void stopSession() {
        // Modules are told first. The session URL is saved in previousSessionUrl before the
        // recorder is replaced, so the next start from resumeIfNeeded can send it.
        moduleRegistry.notifyStop();
        final SessionRecorder state = sessionState;
        previousSessionUrl = getSessionUrl();
        logVerbose("Stop session: " + previousSessionUrl);

        // Cancelling the recorder's timer stops every task installHooks scheduled on it; purge
        // drops the cancelled tasks.
        Timer timer = state.getTimer();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        if (eventQueue != null) {
            eventQueue.stop();
        }

        if (screenshotTask != null) {
            screenshotTask.stopThread();
            // Fields are cleared after stopping, so later pause and resume calls skip them.
            screenshotTask = null;
        }

        if (logReader != null) {
            logReader.stopReading();
            logReader = null;
        }

        stopHooks();

        // A fresh recorder makes later isActive checks and sendFeedback read its state rather than
        // the stopped session's.
        sessionState = new SessionRecorder();
        cacheSource.reset();
    }

    public void logThrowable(Throwable throwable) {
        // Passed only to the modules; no event is added here directly.
        moduleRegistry.notifyError(throwable);
    }

    void startSession(Context context) {
        // Used by the redirect case in handleServerResponse; it starts without a previous session
        // URL or metadata.
        startSessionWith(context, null, null);
    }

    void startSessionWith(Context context, String previousSessionUrl, Map metadata) {
        // One start at a time: the flag is cleared here and set again when the request completes
        // or a fail response arrives.
        if (!sessionEnded) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }

        logVerbose("TF Server: " + endpointUrl);

        sessionEnded = false;
        logVerbose("Starting new session, " + this + ", Previous Session Url = " + previousSessionUrl + ". 1.7.1");
        sessionStartTime = System.currentTimeMillis();
        // Given to CaptureEvent before any event of this session is created.
        CaptureEvent.setSessionStart(sessionStartTime);

        // Each session gets a fresh event queue. Hooks and tasks from earlier sessions keep a
        // reference to the old queue, which stopSession has closed; an offline queue of a failed
        // start is stopped here, writing what it holds to disk for the new queue.
        eventQueue.stop();
        eventQueue = new EventLogger();
        methodQueue.setLogger(eventQueue);
        appContext = context.getApplicationContext();
        // appContext is assigned before the modules hear the context is ready and before the
        // getters below read it.
        moduleRegistry.notifyContextReady(appContext);

        if (previousSessionUrl != null) {
            eventQueue.addEventWithData(18, "previousSessionUrl", previousSessionUrl);
        }

        // The class name of the context passed in becomes the first screen name.
        setScreenName(context.getClass().getName());

        sessionMetadata.setMetadata(metadata);

        // Crash handling stays on unless the metadata sets enableCrashReporter to false, in which
        // case the guard is removed.
        boolean enableCrashReporter = sessionMetadata.getBoolean("enableCrashReporter", Boolean.valueOf(true));
        if (enableCrashReporter) {
            SessionGuard.install(this);
        } else {
            SessionGuard.uninstall();
        }

        // A new trace store for each start, bound to the current apiClient; traces saved by
        // earlier runs are sent now.
        crashReporter = new StackTraceStore(apiClient, sessionCallbacks.getFilesPath());
        crashReporter.sendSavedTraces();

        // Session files are pointed at the files directory and the current client for this start.
        SessionFiles.configure(sessionCallbacks.getFilesPath(), apiClient);

        // System services are gathered once per start; NetworkUtils and the monitors take them
        // from here.
        this.deviceInfo = new DeviceInfo(appContext);
        NetworkUtils.init(deviceInfo.connectivityManager, deviceInfo.wifiManager);
        eventScheduler = new com.lanviza.device.ListenerDispatcher();
        // Built with the new queue, so published locations go to this session.
        networkMonitor = new NetworkMonitor(eventQueue, deviceInfo.locationManager);

        // Persistence is set on the new queue before any start response arrives.
        eventQueue.setPersistencePath(sessionCallbacks.getFilesPath());

        // Cached options are applied before installFeedback, so showFeedbackIfEnabled, which
        // returns early while sessionOptions is null, can already start shake detection.
        String lastOptions = loadCachedOptions(appContext);
        if (lastOptions != null) {
            Log.d(LogTags.TAG, "Cached options was found '" + lastOptions + "'");
            applyOptions(lastOptions);
        }

        installFeedback();

        Request body = buildBaseFeedbackRequest();
        body.put(FeedbackKeys.START_TIME, String.valueOf(sessionStartTime));
        body.put(FeedbackKeys.DEVICE_DATA, sessionCallbacks.getDeviceInfo().toString());
        body.put(FeedbackKeys.INSTALL_SOURCE, PackageUtils.getInstallSource(appContext));
        body.put("wifi", NetworkUtils.isWifiOn() ? "on" : "off");
        body.put("identity", userData.buildIdentifyRequest());
        // An optional metrics string from the begin metadata is forwarded unchanged.
        String featureMetrics = sessionMetadata.getString("metrics");
        if (featureMetrics != null) {
            body.put("metrics", featureMetrics);
        }

        // The response reaches apiCallback, which runs handleServerResponse on success and reopens
        // the start guard on completion.
        apiClient.post(body, apiCallback);
    }

    private StackTraceStore crashReporter;


    private void installFeedback() {
        // Any earlier form stops shake detection before it is replaced.
        if (feedbackForm != null) {
            disposeFeedback();
            feedbackForm = null;
        }

        feedbackForm = new FeedbackController(lifecycleCallbacks, sessionCallbacks, appContext, deviceInfo.sensorManager);
        if (feedbackOptions == null) {
            // Default options are built once and kept, so later forms reuse them until
            // setFeedbackOptions replaces them.
            feedbackOptions = new FeedbackOptions.Builder().build();
        }
        feedbackForm.setOptions(feedbackOptions);

        showFeedbackIfEnabled();
    }

    private void disposeFeedback() {
        if (feedbackForm != null) {
            feedbackForm.stopShakeDetection();
        }
    }

    private void showFeedbackIfEnabled() {
        if (feedbackForm == null || sessionOptions == null) {
            return;
        }

        // Metadata overrides the server option. A pipe-separated value such as shake|other turns
        // shake detection on because one of its items is shake, and when the key is absent
        // isShakeForFeedback decides.
        String enableFeedbackFormSetting = sessionMetadata.getString("enableFeedbackForm", null);
        if (enableFeedbackFormSetting == null) {
            if (sessionOptions.isShakeForFeedback()) {
                feedbackForm.startShakeDetection();
            }
        } else {
            if (Arrays.asList(enableFeedbackFormSetting.trim().split("\\|")).contains("shake")) {
                feedbackForm.startShakeDetection();
            }
        }
    }

    private void onBackgrounded() {
        inBackground = true;
        // Hooks keep running in background only when the options allow recording there; feedback
        // and screenshots pause either way.
        if (sessionOptions != null && !sessionOptions.isRecordOnBackground()) {
            pauseHooks();
        }

        disposeFeedback();
        pauseHookTasks();
    }

    public void onForegrounded() {
        // Sets paused and pauses everything; resumeIfNeeded does nothing until onActivityStopped
        // clears the flag.
        paused = true;
        pauseSession();
    }

    private void onActivityStarted() {
        inBackground = false;
        resumeIfNeeded();
    }

    public void onActivityStopped() {
        paused = false;
        resumeIfNeeded();
    }

    private void pauseSession() {
        disposeFeedback();
        pauseHooks();
        pauseHookTasks();
    }

    private void resumeIfNeeded() {
        // Nothing resumes while paused or in background.
        if (paused || inBackground) {
            return;
        }

        Activity currentActivity = lifecycleCallbacks.getCurrentActivity();

        // A new session starts only when none is active, begin has run, no update is pending, and
        // the current activity is not AutoUpdateActivity.
        if (!sessionCallbacks.isActive() && appToken != null && appContext != null && !newVersionDialog.hasUpdate() && !isAutoUpdateActivity(currentActivity)) {
            startSessionWith(appContext, previousSessionUrl, null);
        }

        // Feedback, hooks and screenshots resume whether or not a new start was just requested.
        showFeedbackIfEnabled();
        resumeHooks();
        resumeHookTasks();
    }

    private void pauseHooks() {
        if (logReader != null) {
            logReader.pauseReading();
        }

        eventScheduler.pause();
        // Suspends the window wrappers that ViewSnapshotTask attaches, alongside the log reader
        // and the dispatcher.
        WindowCallbackWrapper.suspend();
    }

    private void resumeHooks() {
        if (logReader != null) {
            logReader.resumeReading();
        }

        eventScheduler.resume();
        WindowCallbackWrapper.resume();
    }

    private void pauseHookTasks() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(true);
        }
    }

    private void resumeHookTasks() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(false);
        }
    }

    public void runScreenshotTask() {
        // Copied to a local, so a stopSession that clears the field meanwhile cannot turn this
        // into a call on null.
        final ScreenshotCapture capture = screenshotTask;
        if (capture != null) {
            capture.run();
        }
    }

    /**
     * Parses the start response. Any exception, such as a missing status or sessionToken, is
     * caught and only logged.
     */
    private void handleServerResponse(String body) {
        logVerbose("Received: " + body);

        try {
            JSONObject json = new JSONObject(body);

            String status = json.getString("status");
            if (status != null && status.equals("fail")) {
                // Code 107 returns at once with an error log, before the fail branch below.
                int code = json.optInt("code", 0);

                if (code == 107) {
                    Log.e(LogTags.TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
                    return;
                }
            }

            if (status != null && status.equals("ok")) {
                String sessionToken = json.getString("sessionToken");
                String sessionEndpoint = json.getString("endpointAddress");
                // The recorder starts first, because the queue sender, the stored previous token
                // and installHooks all read from it.
                sessionState.start(sessionToken, requestFactory, sessionEndpoint);

                // The store is built from the response and the endpoint in use, and its options
                // replace the cached ones straight away.
                sessionInfo = new SessionStore(appContext, json, endpointUrl);
                applyOptions(sessionInfo.getOptions());

                int previousBuildId = sessionInfo.getStoredBuildId();
                // A changed build id records an event with the old id and stores the new one; a
                // stored -1 skips both.
                if (previousBuildId != -1 && previousBuildId != sessionInfo.getBuildId()) {
                    eventQueue.addEventWithData(15, "previousBuildId", Integer.valueOf(previousBuildId));
                    sessionInfo.setStoredBuildId(sessionInfo.getBuildId());
                }

                // Credentials, when present, are saved with the store and later supply
                // getTesterId.
                if (json.has("credentials")) {
                    JSONObject creds = json.getJSONObject("credentials");
                    int testerId = creds.getInt("testerId");
                    String secret = creds.getString("secret");
                    sessionInfo.saveCredentials(testerId, secret);
                }

                // Built before the queue renames this run's anonymous files to the session, which
                // leaves those files to the queue.
                new BackgroundUploader(appContext, sessionCallbacks).scheduleUpload();
                // The queue is started, bound to the session and its client, then flushed, so
                // events collected before the response go out under this session.
                eventQueue.start();
                eventQueue.setSession(sessionState);
                eventQueue.setSender(sessionState.getClient());
                eventQueue.flush();

                String deviceId = AppEnvironment.getDeviceId(appContext);
                // A previous session token stored for this device is ended now, and the current
                // one is saved in its place.
                String previousSessionToken = sessionInfo.popPreviousSessionToken(deviceId);
                if (previousSessionToken != null) {
                    sessionInfo.sendSessionEnd(previousSessionToken);
                }

                sessionInfo.savePreviousSessionToken(sessionState.getSessionId(), deviceId);

                if (json.has("sessionUrl")) {
                    sessionState.setSessionUrl(json.getString("sessionUrl"));
                }

                if (json.has("backgroundTimeUntilStopSession")) {
                    backgroundTimeoutMs = json.getInt("backgroundTimeUntilStopSession"); // in milliseconds
                }

                // Modules get the full response after the queue is running.
                moduleRegistry.notifyJsonEvent(appContext, json);

                // Hooks go in only after the options and the session are in place; listeners then
                // get the session URL.
                installHooks();
                for (SessionStateListener listener : (List<SessionStateListener>) sessionListeners) {
                    listener.onSessionStarted(getSessionUrl());
                }

                notifyNewRelic();
            } else if (status != null && status.equals("fail")) {
                // Fail responses reopen the start guard before the code is handled, which the
                // redirect case needs in order to start again.
                sessionEnded = true;
                int reason = json.getInt("code");

                if (reason == 101) {
                    // Code 101 parses the update details and shows the dialog on the current
                    // activity; its result later reaches restartSession.
                    newVersionDialog.parseUpdate(json);
                    newVersionDialog.showUpdateDialog(lifecycleCallbacks.getCurrentActivity());
                } else if (reason == 122) {
                    // switch to the endpoint sent by the server and start again
                    String redirectUrl = json.getString(FeedbackKeys.RESPONSE_ENDPOINT);
                    String redirectUrlExpiryDate = json.optString(FeedbackKeys.RESPONSE_ENDPOINT_EXPIRY, null);
                    saveEndpoint(appContext, redirectUrl, redirectUrlExpiryDate);
                    // Passing through loadEndpoint means a redirect that has already expired falls
                    // back to the current endpoint; either one is then normalized.
                    setEndpoint(loadEndpoint(appContext, endpointUrl));
                    startSession(appContext);
                } else {
                    logVerbose("Start session fail (code: " + reason + ")");
                    // Other fail codes are kept in startSessionError, and no session starts.
                    startSessionError = new StartSessionError(json);
                }
            } else {
                logVerbose("Can't start session");
            }

        } catch (Throwable e) {
            logError("Throwable", e);
        }
    }

    private void notifyNewRelic() {
        try {
            // Looks up an optional class by reflection and sets an attribute with the session URL;
            // any failure, including the class being absent, is ignored.
            Class<?> newRelic = Class.forName("com.newrelic.agent.android.NewRelic");
            Method setAttribute = newRelic.getMethod("setAttribute", String.class, String.class);
            setAttribute.invoke(null, "LanviZa URL", getSessionUrl());
        } catch (Throwable ignored) { // newrelic probably not installed;
        }
    }

    private void applyOptions(String encodedOptions) {
        OptionsParser parser = new OptionsParser(appContext);
        // Options arrive as one comma-separated string; the parsed settings also set the queue's
        // connection state.
        sessionOptions = parser.parse(encodedOptions.split(","));

        eventQueue.setConnectionState(sessionOptions);
    }

    private void installHooks() {
        logVerbose("Installing hooks");
        // Every periodic task below runs on the recorder's timer, so stopSession cancels them all
        // at once; without a timer nothing is installed.
        Timer timer = sessionState.getTimer();
        if (timer == null) {
            logVerbose("Can't install hooks, there is no valid session");
            return;
        }

        // LogEventListener receives the lines of whichever reader is chosen here.
        if (sessionOptions.isLogcatEnabled()) {
            // The file reader is chosen when /dev/log/main exists. If it fails later,
            // onFinished switches to the logcat reader.
            logReader = isLogFileAvailable() ? new LogfileReader(logListener) : new LogcatReader(logListener);
            logReader.start();
        }

        if (sessionOptions.isCpuEnabled()) {
            HttpTracker httpTracker = new HttpTracker(eventQueue);
            eventScheduler.addListener(httpTracker);
        }

        if (sessionOptions.isNetworkEnabled()) {
            sensorTracker = new SensorTracker(eventQueue);
            eventScheduler.addListener(sensorTracker);
        }

        if (sessionOptions.isMemoryEnabled()) {
            ActivityMonitor activity = new ActivityMonitor(eventQueue, deviceInfo.activityManager);
            eventScheduler.addListener(activity);
        }

        if (sessionOptions.isPhoneSignalEnabled()) {
            // Without the permission the monitor is skipped and an event records that it is
            // missing.
            if (hasPermission(appContext, "android.permission.READ_PHONE_STATE")) {
                PhoneStateMonitor phoneState = new PhoneStateMonitor(eventQueue, deviceInfo.telephonyManager);
                eventScheduler.addListener(phoneState);
            } else {
                // report that READ_PHONE_STATE is not granted
                eventQueue.addEventOfType(10);
            }
        }

        // Rebuilt here, so the form follows the options from the start response.
        installFeedback();

        DeviceStateMonitor deviceState = new DeviceStateMonitor(eventQueue, deviceInfo.telephonyManager);
        // The device state, app state and connectivity trackers are added whatever the options
        // say.
        eventScheduler.addListener(deviceState);

        if (sessionOptions.isWifiEnabled()) {
            if (hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE")) {
                WifiMonitor wifiMonitor = new WifiMonitor(eventQueue, NetworkUtils.getWifiInfo());
                eventScheduler.addListener(wifiMonitor);
            } else {
                // report that ACCESS_WIFI_STATE is not granted
                eventQueue.addEventOfType(9);
            }
        }

        if (sessionOptions.isGpsEnabled()) {
            LocationTracker locationTracker = new LocationTracker(eventQueue, sessionCallbacks);
            eventScheduler.addListener(locationTracker);
        }

        AppStateTracker appStateTracker = new AppStateTracker(eventQueue);
        eventScheduler.addListener(appStateTracker);

        ConnectivityTracker connectivityTracker = new ConnectivityTracker(eventQueue, deviceInfo.connectivityManager);
        eventScheduler.addListener(connectivityTracker);

        // Periods: the dispatcher and the view snapshot run every 1000 ms, the heartbeat every
        // 60000 ms, and the crash guard once after 5000 ms.
        timer.schedule(eventScheduler, 0, 1000);
        timer.schedule(new ViewSnapshotTask(), 0, 1000);

        timer.schedule(new HeartbeatTask(), 0, 60000);
        timer.schedule(new CrashReportTask(), 5000);

        if (sessionOptions != null && sessionOptions.isVideoEnabled()) {
            // Screenshots run every 250 ms when video is on. A sent capture adds its size to
            // sensorTracker and marks data available, a failed one marks it unavailable, and
            // onIntervalMeasured cancels the task and records an event.
            screenshotTask = new ScreenshotCapture(eventQueue, sessionOptions, sessionCallbacks, lifecycleCallbacks, new ScreenshotCapture.CaptureListener() {

                @Override
                public void onCaptureFailed() {
                    onDataNetworkUnavailable();
                }

                @Override
                public void onCaptureSent(int size) {
                    if (sensorTracker != null) {
                        sensorTracker.record(0L, size);
                    }
                    onDataNetworkAvailable();
                }

                @Override
                public void onIntervalMeasured(long millis) {
                    Log.d(LogTags.TAG, "Screenshot took " + millis + " Millis, ScreenshotTask is aborted!");
                    screenshotTask.cancel();
                    eventQueue.addEventOfType(11);
                }
            });

            timer.schedule(screenshotTask, 0, 250);
        }

        // With a cap other than -1, a one-shot task stops the session after cap ms.
        if (sessionOptions.getSessionLengthCap() != -1) {
            SessionTimeoutTask timeoutTask = new SessionTimeoutTask();
            timer.schedule(timeoutTask, sessionOptions.getSessionLengthCap());
        }
    }

    private boolean hasPermission(Context context, String permission) {
        if (context == null) {
            logVerbose("Can't check if " + permission + " exist, context is null");
            return false;
        }

        // Uses checkCallingOrSelfPermission, so the permission held by the app process counts.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCrash(Thread thread, Throwable throwable) {
        // With an active session, the queue is shut down and the error sent with the session id,
        // plus a screen snapshot when video is on. Without one, a standalone crash request is
        // posted with the start time in seconds. The modules then receive the snapshot, or null.
        DeviceState deviceState = null;
        if (sessionCallbacks.isActive()) {
            eventQueue.shutdown();
            crashReporter.sendError(sessionState.getSessionId(), throwable);
            if (sessionOptions != null && sessionOptions.isVideoEnabled()) {
                deviceState = ScreenshotCapture.captureSnapshot(sessionCallbacks);
            }
        } else {
            Request body = buildBaseFeedbackRequest();
            body.put("stackTrace", StackTraces.toStackTrace(throwable));
            body.put("message", throwable.getMessage());
            body.put("timestamp", String.valueOf(sessionStartTime / 1000L));
            body.put("getDeviceData", sessionCallbacks.getDeviceInfo().toString());
            apiClient.postCrash(body, null);
        }

        moduleRegistry.notifyCrash(appContext, deviceState);
    }

    private class CrashReportTask extends TimerTask {

        @Override
        public void run() {
            // Installs this manager with SessionGuard again, whatever the enableCrashReporter
            // metadata chose at start.
            SessionGuard.install(SessionManager.this);
        }
    }

    private class ViewSnapshotTask extends TimerTask {
        @Override
        public void run() {
            // Every second, each window root view found by reflection is attached to the current
            // queue, options and view filter; a null result skips that round.
            View[] windows = WindowReflection.getAllViews();

            if (windows == null) {
                return;
            }

            for (View window : windows) {
                WindowCallbackWrapper.attach(window, eventQueue, sessionOptions, viewTracker);
            }
        }

    }

    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            // Once a minute a heartbeat event is added and the queue flushed, so the queue is
            // flushed at least that often while a session runs.
            if (eventQueue != null) {
                CaptureEvent event = new CaptureEvent(0);
                eventQueue.addEvent(event);
                eventQueue.flush();
            }
        }

    }

    private class SessionTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Adds a SessionEvent, runs the dispatcher once directly, clears its listeners and
            // then stops the session.
            logVerbose("Session is longer than limit of " + Math.floor(sessionOptions.getSessionLengthCap()) + " seconds");
            eventQueue.addEvent(new SessionEvent());
            eventScheduler.run();
            eventScheduler.clearListeners();
            stopSession();
        }
    }

    /**
     * Holds system service handles fetched from the application context each time a session
     * starts.
     */
    private class DeviceInfo {
        private final PackageManager packageManager;
        private final ActivityManager activityManager;
        private final TelephonyManager telephonyManager;
        private final SensorManager sensorManager;
        private final LocationManager locationManager;
        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        public DeviceInfo(Context context) {
            this.packageManager = context.getPackageManager();
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    private void onDataNetworkAvailable() {
        boolean active = sessionCallbacks.isActive();
        final SessionRecorder state = sessionState;
        // Only a change of state records an event, so a run of successes or failures adds one; the
        // available case also flushes the queue.
        if (active && !state.isRecording()) {
            state.setRecording(true);

            Map params = new HashMap(2);
            params.put("data", "true");

            CaptureEvent dataEvent = new CaptureEvent(15, params);
            eventQueue.addEvent(dataEvent);
            Log.d(LogTags.TAG, "Data network is available again");
            eventQueue.flush();
        }
    }

    private void onDataNetworkUnavailable() {
        boolean active = sessionCallbacks.isActive();
        final SessionRecorder state = sessionState;
        if (active && state.isRecording()) {
            state.setRecording(false);

            Map params = new HashMap(2);
            params.put("data", "false");

            CaptureEvent dataEvent = new CaptureEvent(15, params);
            eventQueue.addEvent(dataEvent);
            Log.d(LogTags.TAG, "Data network is unavailable");
        }
    }

    private static void logVerbose(String message) {
        Log.v(LogTags.TAG, message);
    }

    private static void logError(String message, Throwable t) {
        Log.e(LogTags.TAG, message, t);
    }

    /**
     * True when the kernel log device exists; installHooks then prefers LogfileReader.
     */
    private static boolean isLogFileAvailable() {
        return new File("/dev/log/main").exists();
    }

    public void setFeedbackOptions(FeedbackOptions options) {
        // Kept for forms built later and applied to the current form.
        feedbackOptions = options;
        if (feedbackForm != null) {
            feedbackForm.setOptions(feedbackOptions);
        }
    }

    public void setEndpoint(String redirectUrl) {
        endpointUrl = normalizeEndpoint(redirectUrl);
        apiClient = requestFactory.create(endpointUrl);
    }

    private String normalizeEndpoint(String redirectUrl) {
        if (redirectUrl.contains("http://")) {
            redirectUrl = redirectUrl.replace("http", "https");
        } else if (!redirectUrl.contains("https")) {
            redirectUrl = "https://" + redirectUrl;
        }

        if (!redirectUrl.endsWith("/")) {
            redirectUrl = redirectUrl + "/";
        }

        if (!redirectUrl.contains("services")) {
            redirectUrl = redirectUrl + "services/";
        }

        return redirectUrl;
    }

    public void logSystemEvent(String tag, String text) {
        try {
            if (eventQueue != null) {
                // Shares computeTimestamp with the log reader, so system events and log lines keep
                // one order; any error is swallowed.
                double time = logListener.computeTimestamp(System.currentTimeMillis(), sessionCallbacks.getStartTime());
                LogEvent logcatEvent = new LogEvent(time, "V", tag, text);
                eventQueue.addEvent(logcatEvent);
            }
        } catch (Throwable t) {
            // sdk never cause exceptions to application thread
        }
    }

    public void addFile(File file) {
        moduleRegistry.notifyFile(file);
    }

    private void refreshFeedback() {
        if (feedbackForm != null) {
            feedbackForm.requestFeedback();
        }
    }

    String loadEndpoint(Context context, String defaultEndpoint) {
        // Returns the saved redirect, or the default when none is saved, when its expiry has
        // passed, or when the expiry does not parse. The expiry day parses to its midnight, so
        // from the start of that day the default is used.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);
        String redirectUrl = prefs.getString(FeedbackKeys.PREF_ENDPOINT, defaultEndpoint);
        String redirectUrlExpiryDate = prefs.getString(FeedbackKeys.PREF_ENDPOINT_EXPIRY, null);
        if (redirectUrlExpiryDate != null) {
            try {
                Date endDate = DATE_FORMAT.parse(redirectUrlExpiryDate);
                if (new Date().after(endDate)) {
                    redirectUrl = defaultEndpoint;
                }
            } catch (Exception e) {
                redirectUrl = defaultEndpoint;
            }

        }
        return redirectUrl;
    }

    void saveEndpoint(Context context, String redirectUrl, String redirectUrlExpiryDate) {
        // apply updates the in-memory preferences at once, so the loadEndpoint call that follows
        // in handleServerResponse already sees the new values.
        context.getApplicationContext()
                .getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE)
                .edit()
                .putString(FeedbackKeys.PREF_ENDPOINT, redirectUrl)
                .putString(FeedbackKeys.PREF_ENDPOINT_EXPIRY, redirectUrlExpiryDate)
                .apply();
    }

    public void addSessionListener(SessionStateListener listener) {
        // Duplicates are skipped through contains, which compares with equals.
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    void unregisterLifecycle() {
        // Has effect only after a start has set appContext.
        if (appContext != null) {
            Application app = (Application) appContext.getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    boolean isSessionActive() {
        return sessionEnded;
    }

    /**
     * Receives lines from whichever log reader is running and turns accepted ones into LogEvents on
     * the current event queue. Every exception is swallowed so a bad line cannot reach the app
     * thread.
     */
    class LogEventListener implements LogSink {

        /**
         * The last millisecond offset, in micros, and how many lines have shared it;
         * computeTimestamp updates both.
         */
        double lastMicros = 0;
        int repeatCount = 0;

        LogFilter logFilter = new LogFilter();

        @Override
        public void onLogEntry(long time, String priority, String tag, String data) {

            try {
                // A line whose tag equals the secure-view key is a control message, not a log
                // line. Its data is parsed as a view id and marked as tracked. A non-numeric value
                // throws and is swallowed by the catch below.
                if (SECURE_VIEW_ID_KEY.equals(tag)) {
                    Integer viewId = Integer.valueOf(data);
                    viewTracker.addViewId(viewId);
                    return;
                }

                // The built-in LogFilter runs first, so the app filter set by setLogEventFilter
                // only sees lines it accepted.
                if (!logFilter.accept(priority, tag, data)) {
                    return;
                }

                LanviZa.LogEventFilter filter = logEventFilter;
                if (filter != null && !filter.accept(priority, tag, data)) {
                    return;
                }

                if (time < sessionCallbacks.getStartTime()) {
                    return; // do not record log lines before session start
                }

                // Called only after the start-time check, so the result is never negative here.
                double timestamp = computeTimestamp(time, sessionCallbacks.getStartTime());

                eventQueue.addEvent(new LogEvent(timestamp, priority, tag, data));
            } catch (Throwable t) {
                // sdk never cause exceptions to application thread
            }
        }

        /**
         * Converts a log time into seconds since session start, with microsecond resolution. Lines
         * that land in the same millisecond as the previous one get an extra microsecond each, so
         * their order survives. For example, a line 1500 ms after start gives 1,500,000 micros,
         * which is 1.5 s. Two more lines in that same millisecond give 1.500001 and 1.500002.
         * logSystemEvent calls it too, from other threads than the log reader's.
         */
        synchronized double computeTimestamp(long time, long sessionStartTime) {
            long micros = (time - sessionStartTime) * 1000; // storing timestamp in micros, so multiply with 1000
            if (lastMicros == micros) { // same log line happened twice in a timeframe of a millisecond
                repeatCount += 1;
                micros += repeatCount;
            } else {
                lastMicros = micros;
                repeatCount = 0;
            }

            // micros are divided by 1000000 to get seconds
            // we are returning timestamp in seconds as floating point number with resolution in microseconds
            // e.g. 0.000001, 0.000002 ...
            return micros / 1000000.0;
        }

        @Override
        public void onFinished() {
            // A finished file reader is replaced by a logcat reader while a recorder exists. A
            // finished logcat reader is not replaced; its end is only recorded as an event,
            // followed by a flush.
            if (logReader instanceof LogfileReader) {
                if (sessionState == null) {
                    logVerbose("Don't start LogcatReader, there is no session!");
                    return;
                }

                logVerbose("LogFileReader fail, start LogcatReader");
                logReader = new LogcatReader(this);
                logReader.start();
                logVerbose("Started a new log reader " + logReader);
            } else {
                eventQueue.addEventOfType(3);
                eventQueue.flush();
            }
        }

    }
}
