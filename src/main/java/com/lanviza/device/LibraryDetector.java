/*
 * Records which known libraries are present in the running app by trying to load one marker class
 * per library and collecting the names of those that load. All probing happens once, in the
 * constructor, so the result reflects the classes reachable at construction time and never changes
 * afterwards; getDetected only hands out the collected names.
 */
package com.lanviza.device;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class provides extremely narrow detection of a range of libraries.
 */
public class LibraryDetector {

    /**
     * Library names, not class names, of every marker class that loaded; being a set, a name
     * reached through several markers appears once, e.g. finding both Facebook classes still adds
     * "facebook" a single time. Empty when nothing loads.
     */
    private final Set detected = new HashSet();

    /**
     * Constructor
     */
    public LibraryDetector() {

        // table of known Class names to map to library names
        Map<String, String> frameworkMap = new HashMap<String, String>(32);
        // Keys are fully qualified class names, values the library names reported; several keys
        // may share a value, and putting a key again replaces its value, so each class name is
        // probed at most once.
        frameworkMap.put("com.flurry.android.FlurryAgent", "flurry");
        frameworkMap.put("com.flurry.android.FlurryAds", "flurry-ads");
        frameworkMap.put("com.facebook.LoginActivity", "facebook");
        frameworkMap.put("com.facebook.android.FbDialog", "facebook");
        frameworkMap.put("com.crittercism.app.Crittercism", "crittercism");
        frameworkMap.put("net.hockeyapp.android.UpdateActivity", "hockeyapp");
        frameworkMap.put("roboguice.activity.RoboActivity", "roboguice");

        // dynamic runtimes
        frameworkMap.put("com.unity3d.player.UnityPlayerProxyActivity", "unity");
        frameworkMap.put("com.adobe.air.AndroidActivityWrapper", "adobe-air");
        frameworkMap.put("com.ansca.corona.CoronaActivity", "corona");
        frameworkMap.put("org.cocos2dx.lib.Cocos2dxActivity", "cocos2dx");

        // additional frameworks and libraries
        frameworkMap.put("com.ironsource.mobilcore.MobileCore", "mobilecore");
        frameworkMap.put("com.applovin.sdk.AppLovinSdk", "applovin");
        frameworkMap.put("org.fmod.FMODAudioDevice", "fmod");
        frameworkMap.put("com.appbrain.AppBrain", "appbrain");
        frameworkMap.put("com.appbrain.AppBrainActivity", "appbrain");
        frameworkMap.put("org.andengine.ui.activity.BaseActivity", "andengine");
        frameworkMap.put("com.mongodb.Mongo", "mongodb");
        frameworkMap.put("com.tapjoy.TapjoyConnect", "tapjoy");
        frameworkMap.put("com.urbanairship.UAirship", "urbanairship");
        frameworkMap.put("com.zong.android.engine.ui.ZongUI", "zong");
        frameworkMap.put("com.admob.android.ads.AdView", "admob");
        frameworkMap.put("com.chartboost.sdk.Chartboost", "chartboost");
        frameworkMap.put("android.support.v4.app.Fragment", "supportv4");
        frameworkMap.put("android.support.v4.view.PagerAdapter", "supportv4");
        frameworkMap.put("com.uservoice.uservoicesdk.UserVoice", "uservoice");
        frameworkMap.put("com.crashlytics.android.Crashlytics", "crashlytics");
        frameworkMap.put("com.mixpanel.android.mpmetrics.MixpanelAPI", "mixpanel");
        frameworkMap.put("com.gryphonet.appright.AppRight","appright");
        frameworkMap.put("com.droidwatcher.nativehandler.NativeDebuggerService", "droidwatcher");
        frameworkMap.put("org.acra.ACRA", "acra");
        frameworkMap.put("com.actionbarsherlock.app.SherlockListActivity", "actionbar-sherlock");
        frameworkMap.put("com.mobileapptracker.MobileAppTracker", "mobile-app-tracker");
        frameworkMap.put("org.videolan.libvlc.LibVLC", "libvlc");
        frameworkMap.put("org.msgpack.MessagePack", "msgpack");
        frameworkMap.put("com.testflightapp.lib.TestFlight", "testflight");
        frameworkMap.put("butterknife.ButterKnife", "butterknife");
        frameworkMap.put("retrofit.RequestBuilder", "retrofit");
        frameworkMap.put("uk.co.senab.photoview.PhotoView", "photoview");
        frameworkMap.put("com.newrelic.agent.android.NewRelic", "new-relic");
        frameworkMap.put("com.google.android.apps.analytics.GoogleAnalyticsTracker", "google-analytics");
        frameworkMap.put("com.google.android.apps.analytics.AnalyticsReceiver", "google-analytics");
        frameworkMap.put("Lcom/google/android/gms/maps/GoogleMap;", "google-maps");
        frameworkMap.put("com.appsee.Appsee", "appsee");
        frameworkMap.put("com.crashlytics.android.Crashlytics", "crashlytics");
        frameworkMap.put("io.fabric.sdk.android.Fabric", "fabric");
        frameworkMap.put("io.intercom.android.sdk.Intercom", "intercom");
        frameworkMap.put("com.adobe.fre.FREExtension", "adobe-air");
        frameworkMap.put("org.appcelerator.kroll.KrollModule", "titanium");
        frameworkMap.put("com.localytics.android.Localytics", "localytics");
        frameworkMap.put("com.google.firebase.FirebaseApp", "firebase");
        frameworkMap.put("org.apache.cordova.CordovaPlugin", "cordova");
        // Marker for this SDK's own entry class, so the set also names this SDK whenever that
        // class can be loaded.
        frameworkMap.put("com.lanviza.LanviZa", "lanviza-sdk");
        frameworkMap.put("com.tns.ManualInstrumentation", "nativescript");
        frameworkMap.put("io.ionic.keyboard.IonicKeyboard", "ionic");
        frameworkMap.put("com.facebook.react.ReactActivity", "react-native");
        frameworkMap.put("mono.MonoRuntimeProvider", "xamarin");


        // find known classes, and report further down
        for (Map.Entry<String, String> entry : frameworkMap.entrySet()) {
            // Each probe is independent: a failure is swallowed and only skips that entry, so one
            // missing or broken library never stops the remaining checks. Catching Throwable
            // rather than only ClassNotFoundException also covers linkage errors and errors thrown
            // while the class initializes.
            try {
                // Class.forName resolves the name through this class's loader and initializes the
                // class, so a found library's static initializers run here as a side effect of
                // detection.
                Class.forName(entry.getKey());
                detected.add(entry.getValue());
            } catch (Throwable e) {
                // ignored, entry not found
            }
        }
    }

    /**
     * Returns the live set rather than a copy, so callers see the same names this detector holds;
     * iteration order is that of a HashSet and carries no meaning.
     */
    public Set getDetected() {
        return detected;
    }

}
