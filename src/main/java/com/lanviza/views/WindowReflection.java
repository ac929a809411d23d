/*
 * Reaches window internals through reflection. A static initializer picks the window manager
 * class, and the name of its static singleton field, by API level. getAllViews reads that
 * singleton's mViews to list the process's window root views, and getWindowOf finds the Window
 * behind a view's context. Reflection failures in either method become an empty array or null.
 */
package com.lanviza.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WindowReflection {
    private static Class windowManagerClass;
    private static String windowManagerFieldName;

    static {
        try {
            // API 17 and above use the global class with sDefaultWindowManager. API 13 to 16 use
            // sWindowManager, and older versions use mWindowManager. A missing class is rethrown,
            // which makes initialization of this class fail.
            String wmClassName = (Build.VERSION.SDK_INT >= 17) ? "android.view.WindowManagerGlobal" : "android.view.WindowManagerImpl";
            windowManagerClass = Class.forName(wmClassName);
            if (Build.VERSION.SDK_INT >= 17) {
                windowManagerFieldName = "sDefaultWindowManager";
            } else if (Build.VERSION.SDK_INT >= 13) {
                windowManagerFieldName = "sWindowManager";
            } else {
                windowManagerFieldName = "mWindowManager";
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fields are looked up again on every call. mViews is copied into a new array when it is
     * an ArrayList and returned as is when it is already an array. Any failure gives an empty
     * array.
     */
    public static View[] getAllViews() {
        try {
            Field viewsField = windowManagerClass.getDeclaredField("mViews");
            Field wmField = windowManagerClass.getDeclaredField(windowManagerFieldName);
            viewsField.setAccessible(true);
            wmField.setAccessible(true);
            Object wm = wmField.get(null);
            Object views =viewsField.get(wm);

            if (views instanceof ArrayList) {
                ArrayList arr = (ArrayList)views;
                View[] view = new View[arr.size()];

                for (int i=0; i<view.length; i++) {
                    view[i] = (View) arr.get(i);
                }

                return view;
            } else {
                return (View[]) viewsField.get(wm);
            }
        } catch (Throwable e) {
            return new View[0];
        }
    }

    /**
     * An Activity context supplies its window directly. Any other context is searched for an
     * mPhoneWindow field declared on its own class, and null is returned when that lookup fails.
     */
    public static Window getWindowOf(View view) {
        Context context = view.getContext();
        if(context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return ((Activity) context).getWindow();
        } else {
            try {
                Class c = context.getClass();
                Field mPhoneWindow = c.getDeclaredField("mPhoneWindow");
                mPhoneWindow.setAccessible(true);
                return (Window) mPhoneWindow.get(context);
            } catch (Throwable e) {
            }
        }
        return null;
    }
}
