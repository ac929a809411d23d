/*
 * Replaces a window's callback to record input, while passing every call on to the callback it
 * replaced. attach installs at most one wrapper per window and tracks wrapped windows in a weak
 * map. Key and touch dispatches are turned into maps and sent to the EventLogger before the
 * delegate sees them; all other callbacks go straight through. suspend and resume flip one static
 * flag, shared by all wrappers, that turns recording off. Each touch is hit-tested across all
 * window roots, both to honour the filter's ignore rule and, when user interaction capture is
 * enabled, to detect taps whose down and up land on views with the same text.
 */
package com.lanviza.views;

import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.options.CaptureSettings;
import com.lanviza.event.CaptureEvent;
import com.lanviza.screenshot.ViewFilter;
import com.lanviza.upload.EventLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class WindowCallbackWrapper implements Window.Callback {

    private EventLogger eventSink;
    private CaptureSettings settings;
    private ViewFilter viewFilter;
    private Window.Callback delegate;
    /**
     * Text of the view hit by the most recent ACTION_DOWN, kept between dispatches so the
     * following ACTION_UP can compare against it.
     */
    private String lastTapLabel;

    /**
     * Weak keys, so an entry does not keep a discarded window alive.
     */
    private static final WeakHashMap<Window, Boolean> wrappedWindows = new WeakHashMap<Window, Boolean>();
    private static final int KIND_KEY = 1;
    private static final int KIND_NONE = 0;
    /**
     * Static, so suspending affects every installed wrapper at once.
     */
    private static boolean bypassed = false;

    public static void suspend() {
        bypassed = true;
    }

    public static void resume() {
        bypassed = false;
    }

    private void report(Map event) {
        CaptureEvent e = new CaptureEvent(3, event);
        eventSink.addEvent(e);
    }

    /**
     * Does nothing when no window is found. A window already in the map is skipped, so a second
     * attach does not wrap a wrapper. The window's current callback is read before setCallback and
     * becomes the delegate.
     */
    public static void attach(View view, EventLogger eventLogger, CaptureSettings captureSettings, ViewFilter filter) {
        Window w = WindowReflection.getWindowOf(view);
        if (w != null) {

            if (wrappedWindows.containsKey(w)) {
                return;
            }

            WindowCallbackWrapper wrapper = new WindowCallbackWrapper(eventLogger, captureSettings, w.getCallback(), filter);
            wrappedWindows.put(w, true);

            w.setCallback(wrapper);
        }
    }

    public WindowCallbackWrapper(EventLogger eventSink, CaptureSettings settings, Window.Callback callback, ViewFilter viewFilter) {
        this.settings = settings;
        this.eventSink = eventSink;
        this.delegate = callback;
        this.viewFilter = viewFilter;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While suspended, the event is passed on with nothing recorded.
        if(bypassed) {
            return delegate.dispatchKeyEvent(event);
        }

        // Any failure while building or reporting the event is swallowed, so the key event still
        // reaches the delegate.
        try {
            Map<String, Object> e = new HashMap<String, Object>(4);
            e.put("t", KIND_KEY);
            e.put("act", event.getAction());
            e.put("kc", event.getKeyCode());
            report(e);
        } catch(Exception ex) {

        }


        return delegate.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return delegate.dispatchKeyShortcutEvent(keyEvent);
    }

    /**
     * On ACTION_DOWN it stores the hit view's text. On ACTION_UP it reports that text only if the
     * view hit now has equal, non-null text. A down on "Save" followed by an up on "Save" reports
     * "Save"; an up on "Cancel" reports nothing.
     */
    private void recordTap(MotionEvent motionEvent, View hitView) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && lastTapLabel != null) {
            String label = ViewTreeUtils.getViewText(hitView);
            if (lastTapLabel.equals(label)) {
                reportTapLabel(label);
                return;
            }
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            lastTapLabel = ViewTreeUtils.getViewText(hitView);
        }
    }

    private void reportTapLabel(String label) {
        Map<String, Object> payload = new HashMap<String, Object>(2);
        payload.put("kind", KIND_KEY);
        payload.put("label", label);
        CaptureEvent event = new CaptureEvent(26, payload);
        eventSink.addEvent(event);
    }

    /**
     * Uses raw screen coordinates, which match the getLocationOnScreen bounds used by
     * ViewTreeUtils.hitTest. Roots are tried from the end of the array backwards, and the first
     * hit wins. Returns null when no root contains the point.
     */
    private View hitTest(MotionEvent motionEvent) {
        int touchX = (int) motionEvent.getRawX();
        int touchY = (int) motionEvent.getRawY();
        View[] windowViews = WindowReflection.getAllViews();
        int viewCount = windowViews.length;
        View topView = null;
        for (int i = 0; i < viewCount; i++) {
            View hit = ViewTreeUtils.hitTest(windowViews[viewCount - 1 - i], touchX, touchY);
            if (hit != null) {
                topView = hit;
                break;
            }
        }
        return topView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if(bypassed) {
            return delegate.dispatchTouchEvent(motionEvent);
        }

        try {
            final View hitView = hitTest(motionEvent);
            // hitView may be null here when the touch landed on no root.
            if (!viewFilter.shouldIgnoreTouch(hitView)) {
                float xofsf = motionEvent.getRawX();
                float yofsf = motionEvent.getRawY();

                // Scales the raw coordinates by the video quality factor and truncates them; for
                // example, raw 400 with a factor of 0.5 gives 200.
                int xofs = (int)(xofsf * settings.getVideoQuality());
                int yofs = (int)(yofsf * settings.getVideoQuality());

                Map<String, Object> e = new HashMap<String, Object>(4);
                e.put("t", 0);
                e.put("act", motionEvent.getAction());
                e.put("x", xofs);
                e.put("y", yofs);
                report(e);
                if (settings.isUserInteractionEnabled()) {
                    recordTap(motionEvent, hitView);
                }
            }

        } catch(Throwable t){}


        return delegate.dispatchTouchEvent(motionEvent);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        return delegate.dispatchTrackballEvent(motionEvent);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return delegate.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        return delegate.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public View onCreatePanelView(int i) {
        return delegate.onCreatePanelView(i);
    }

    @Override
    public boolean onCreatePanelMenu(int i, Menu menu) {
        return delegate.onCreatePanelMenu(i, menu);
    }

    @Override
    public boolean onPreparePanel(int i, View view, Menu menu) {
        return delegate.onPreparePanel(i, view, menu);
    }

    @Override
    public boolean onMenuOpened(int i, Menu menu) {
        return delegate.onMenuOpened(i, menu);
    }

    @Override
    public boolean onMenuItemSelected(int i, MenuItem menuItem) {
        return delegate.onMenuItemSelected(i, menuItem);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        delegate.onWindowAttributesChanged(layoutParams);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean b) {
        delegate.onWindowFocusChanged(b);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int i, Menu menu) {
        delegate.onPanelClosed(i, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Below HONEYCOMB the delegate is not called and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return delegate.onWindowStartingActionMode(callback);
        }

        return null;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        delegate.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onActionModeStarted(ActionMode actionMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            delegate.onActionModeStarted(actionMode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode actionMode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            delegate.onActionModeFinished(actionMode);
        }
    }

}
