/*
 * Offers the user an in-app update. parseUpdate reads appName, newVersion and upgradeUrl from a
 * json object. showUpdateDialog then checks for an activity, the install-packages permission on
 * newer Android, and a declared AutoUpdateActivity before asking the user. Choosing Yes starts
 * AutoUpdateActivity with the parsed values. Outcomes reach the listener as integer codes, and
 * parseUpdate must succeed before showUpdateDialog shows anything.
 */
package com.lanviza.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.views.DialogUtils;
import com.lanviza.views.PackageUtils;
import com.lanviza.views.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

	public interface UpdateListener {

		/**
		 * result is one of the RESULT_ codes, 0 to 6.
		 */
		void onUpdateResult(int result);
	}

	private static final int RESULT_NO_ACTIVITY = 0;
	private static final int RESULT_PARSE_FAILED = 1;
	private static final int RESULT_DECLINED = 2;
	private static final int RESULT_ACCEPTED = 3;
	private static final int RESULT_DISMISSED = 4;
	private static final int RESULT_MISSING_UPDATE_ACTIVITY = 5;
	private static final int RESULT_MISSING_PERMISSION = 6;

	private static final String REQUEST_INSTALL_PACKAGES_PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES";

	private String appName;
	private String newVersion;
	private String upgradeUrl;
	/**
	 * Stays true until a parse succeeds, so showUpdateDialog does nothing before that.
	 */
	private boolean noUpdate = true;

	private AlertDialog dialog;
	private final UpdateListener listener;

	public UpdateChecker(UpdateListener listener) {
		this.listener = listener;
	}


	public void parseUpdate(JSONObject json) {
		try {
			appName = json.getString("appName");
			newVersion = json.getString("newVersion");
			upgradeUrl = json.getString("upgradeUrl");
			// Only set once all three keys have been read. If a key is missing, the catch runs,
			// and any field read before that key keeps its new value.
			noUpdate = false;
		} catch (JSONException e) {
			noUpdate = true;
			Log.d(LogTags.TAG, "Fail to update, can parse data", e);
			listener.onUpdateResult(RESULT_PARSE_FAILED);
		}
	}

	public void showUpdateDialog(final Activity activity) {
		// Returns without calling the listener.
		if (noUpdate) return;

		if (activity == null) {
			Log.d(LogTags.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
			listener.onUpdateResult(RESULT_NO_ACTIVITY);
			return;
		}

		// SDK_INT above N_MR1 means API 26 or later, where installing packages requires
		// REQUEST_INSTALL_PACKAGES to be declared.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && !PackageUtils.hasPermission(activity, REQUEST_INSTALL_PACKAGES_PERMISSION)) {
			final String errMsg = "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>";
			Log.w(LogTags.TAG, errMsg);
			listener.onUpdateResult(RESULT_MISSING_PERMISSION);
			return;
		}

		if (!PackageUtils.isActivityDeclared(activity, AutoUpdateActivity.class)) {
			final String errMsg = "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>";
			Log.w(LogTags.TAG, errMsg);
			listener.onUpdateResult(RESULT_MISSING_UPDATE_ACTIVITY);
			return;
		}

		String msg;
		// Storage permission only changes the wording of the message; the dialog is offered either
		// way.
		if (!StorageUtils.hasStoragePermission(activity)) {
			msg = "Would you like to download and install the new version? (Storage permission will be required)";
		} else {
			msg = "Would you like to download and install the new version?";
		}

		dialog = DialogUtils.createAlertDialogBuilder(activity).setTitle("New version is available")
			.setMessage(msg)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_popup_sync)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// startUpdateActivity runs before appName is cleared, because it puts appName
					// into the intent. No result is reported here; ACCEPTED or DISMISSED comes
					// later through the AutoUpdateActivity callback.
					startUpdateActivity(activity);
					UpdateChecker.this.dialog = null;
					appName = null;
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					UpdateChecker.this.dialog = null;
					appName = null;
					listener.onUpdateResult(RESULT_DECLINED);
				}
			}).create();
		dialog.show();
	}

	public void dismissDialog() {
		// Closes the dialog without notifying the listener, and appName is kept, so hasUpdate
		// stays true.
		if (null == dialog) return;
		dialog.dismiss();
		dialog = null;
	}

	public boolean hasUpdate() {
		// True after a parse that read appName, until the user answers the dialog.
		return null != appName;
	}

	private void startUpdateActivity(final Activity activity) {
		if (activity == null || activity.isFinishing()) {
			Log.d(LogTags.TAG, "Fail to update, there is no Activity");
			listener.onUpdateResult(RESULT_NO_ACTIVITY);
			return;
		}

		// The callback is handed to AutoUpdateActivity before launch, so results from that
		// activity reach this checker's listener.
		AutoUpdateActivity.setCallback(new AutoUpdateActivity.UpdateCallback() {
			public void onAccepted() {
				UpdateChecker.this.listener.onUpdateResult(RESULT_ACCEPTED);
			}

			public void onDismissed() {
				UpdateChecker.this.listener.onUpdateResult(RESULT_DISMISSED);
			}
		});
		Intent intent = new Intent(activity, AutoUpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("appName", appName);
		intent.putExtra("newVersion", newVersion);
		intent.putExtra("upgradeUrl", upgradeUrl);
		// The update is always offered as optional here.
		intent.putExtra("isUpgradeMandatory", false);

		activity.startActivity(intent);
	}
}
