/*
 * Builds alert and progress dialogs themed for the running API level, and dismisses dialogs
 * without letting errors escape. Both factories choose the theme the same way: DeviceDefault from
 * API 14, Holo from 11 to 13, and the base dialog theme below that. Each wraps the context so the
 * dialog uses that theme.
 */
package com.lanviza.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

public class DialogUtils {

    /**
     * Null dialogs are skipped. Any exception from dismiss is dropped, such as the one raised when
     * the window is no longer attached.
     */
    public static void dismissQuietly(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {

        if (Build.VERSION.SDK_INT >= 14) {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= 11) {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        } else {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        }

    }

    /**
     * Uses the same level checks as createAlertDialogBuilder; keep the two in step when adding a
     * theme.
     */
    public static ProgressDialog createProgressDialog(Context context) {

        if (Build.VERSION.SDK_INT >= 14) {
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= 11) {
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        } else {
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        }

    }

}
