/*
 * Follows activity lifecycle callbacks to keep a weak reference to the resumed activity and to
 * report screen changes and foreground and background moves to a SessionModule. A resume records
 * the class name and reports it if it differs from the last one. It then stores the activity and
 * reports a return from background before calling onActivityChanged. A pause clears the reference.
 * A later stop then searches the framework's internal activity records by reflection and reports a
 * move to background if none is unpaused.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.LogTags;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

public class ActivityProvider implements Application.ActivityLifecycleCallbacks {

    private final SessionModule callbacks;

    /**
     * Weak, so holding it does not keep a finished activity in memory.
     */
    private WeakReference activityRef;

    /**
     * Starts false, so the first resume after creation does not call onContextReady; only a resume
     * that follows a background report does.
     */
    private boolean stopped = false;

    private String lastActivityName;

    private String currentActivityName;

    public ActivityProvider(Context context, SessionModule callbacks) {
        // An Activity passed in seeds the reference; any other Context leaves it null until the
        // first resume.
        this.callbacks = callbacks;

        if (context instanceof Activity)
            setActivity((Activity) context);
    }

    public Activity getCurrentActivity() {
        // Whenever a reference is set it is returned as is, even if its activity has been
        // collected, and the reflective lookup is skipped. The lookup runs only after a pause has
        // set the reference to null.
        if (null != activityRef)
            return (Activity) activityRef.get();

        return findResumedActivity();
    }

    private static Activity findResumedActivity() {

        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);

            // Returns the first record whose paused field is false, in the map's iteration order,
            // or null if every record is paused.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }

        } catch (Exception ignored) {
        }

        // Any reflection failure, such as a renamed field, falls through to null.
        return null;
    }


    /////////// Internal Events ////////////////

    void setActivity(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    private void onForeground(Activity activity) {
        if (stopped) {
            callbacks.onContextReady(activity);
        }

        stopped = false;
    }

    /**
     * Sends onBackground only once per move to background. Repeated stops before the next resume are
     * ignored.
     */
    private void onBackground() {
        if (!stopped) {
            callbacks.onBackground();
        }

        stopped = true;
    }

    private void notifyActivityChanged() {
        if (currentActivityName != null) {
            // Duplicates are dropped: resuming A and then A again reports A once, while A, B, A
            // reports three changes.
            if (!currentActivityName.equals(lastActivityName)) {
                lastActivityName = currentActivityName;
                callbacks.onScreenChanged(currentActivityName);
            }
        }
    }


    /////////// Life Cycle Events ////////////////

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivityName = activity.getClass().getName();
        notifyActivityChanged();
        setActivity(activity);
        onForeground(activity);
        Log.d(LogTags.TAG, "onActivityResumed " + currentActivityName);
        callbacks.onActivityChanged(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityRef = null;
        callbacks.onContextPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (null == getCurrentActivity()) {
            onBackground();
        }
    }

    /////////////////////// Unused Interface Fulfillments //////////////////////////

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}
