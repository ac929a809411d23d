/*
 * Lets users send feedback. The ShakeDetector on the accelerometer calls onShake, which, under a
 * lock, snapshots session data, registers it with BundleManager to get an id, and shows a Yes/No
 * dialog. Yes opens ProvideFeedbackActivity with that id, or a browser URL when the options supply
 * one, and openFeedbackDirectly does the same without the dialog. The dialog, bundleId and a shake
 * count capped by the session settings are shared between these paths. startShakeDetection must be
 * called for shakes to arrive.
 */
package com.lanviza.session.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.FeedbackOptions;
import com.lanviza.LogTags;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.screenshot.DeviceState;
import com.lanviza.screenshot.ScreenshotCapture;
import com.lanviza.lifecycle.ActivityProvider;
import com.lanviza.lifecycle.Session;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.views.BundleManager;
import com.lanviza.views.DialogUtils;
import com.lanviza.views.FeedbackKeys;
import com.lanviza.views.PackageUtils;

import java.util.HashMap;

/**
 * Controlling asking user for feedback.
 * When sensor measures higher acceleration than threshold,
 * show a popup asking user if they would like to provide feedback.
 * <p>
 * This class also gathers data on current session, builds required
 * information for the popup and starts the feedback screen.
 */
public class FeedbackController {

	private ActivityProvider activityProvider;
	private ShakeDetector shakeDetector;
	private Session sessionInfo;
	private boolean listening;
	private AlertDialog dialog;
	/**
	 * Counts dialogs shown, capped by the session settings' getMaxShakes; cancelFeedbackDialog
	 * gives one back.
	 */
	private int shakeCount = 0;
	/**
	 * Serializes onShake and openFeedbackDirectly, so concurrent requests cannot both build a
	 * bundle or a dialog.
	 */
	private final Object lock = new Object();

	private final SensorManager sensorManager;

	private FeedbackOptions options;

	/**
	 * Id of the registered feedback data that has not been used yet; null means none is pending.
	 * It is kept while a dialog is redisplayed, so the same snapshot is reused.
	 */
	private Integer bundleId;
	/**
	 * Elapsed session time in seconds for the snapshot under bundleId.
	 */
	private float elapsedSeconds;

	private static final String NO_INTERNET_MESSAGE = "There is no internet connection.";
	private static final String CONNECTION_FAILED_MESSAGE = "Could not connect. Please check your internet connection and restart the app.";

	private ShakeDetector.ShakeListener shakeListener = new ShakeDetector.ShakeListener() {

		public void onShake() {
			// requestFeedback also goes through this listener, so both paths share the same
			// limits.
			FeedbackController.this.onShake();
		}
	};

	private DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface existingDialog, int id) {
			DialogUtils.dismissQuietly(dialog);
			dialog = null;
			// Choosing No drops the registered data, so the next shake takes a fresh snapshot.
			BundleManager.getInstance().remove(bundleId);
			bundleId = null;
		}
	};

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface existingDialog) {
			// Here the dialog is already closing, so only the state is reset.
			dialog = null;
			BundleManager.getInstance().remove(bundleId);
			bundleId = null;
		}
	};

	/**
	 * Captures the id and elapsed time when the dialog is built, so the click uses those values
	 * even if the fields change later.
	 */
	private class PositiveClickListener implements DialogInterface.OnClickListener {

		private final int bundleId;

		private final float elapsedSeconds;

		public PositiveClickListener(int bundleId, float elapsedSeconds) {
			this.bundleId = bundleId;
			this.elapsedSeconds = elapsedSeconds;
		}

		public void onClick(DialogInterface existingDialog, int id) {
			DialogUtils.dismissQuietly(dialog);
			dialog = null;
			// openProvideFeedback then clears the controller's bundleId, so the next request
			// registers new data.
			openProvideFeedback(bundleId, elapsedSeconds);
		}
	}

	public FeedbackController(ActivityProvider activityProvider, Session sessionInfo, Context context, SensorManager sensorManager) {
		this.activityProvider = activityProvider;
		this.sensorManager = sensorManager;

		// Without the declared activity, only the provider and sensor manager are set;
		// shakeDetector and sessionInfo stay null, and feedback is not offered.
		if (!PackageUtils.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
			final String errMsg = "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>";
			Log.w(LogTags.TAG, errMsg);
			return;
		}

		shakeDetector = new ShakeDetector();
		shakeDetector.setListener(shakeListener);
		this.sessionInfo = sessionInfo;
		// Stays false until startShakeDetection is called.
		this.listening = false;
	}

	private void onShake() {
		synchronized (this.lock) {
			// sessionInfo is null when the feedback activity is not declared.
			if (sessionInfo == null) return;
			final int maxOnShake = sessionInfo.getSettings().getMaxShakes();
			// Example: with a maximum of 3, after three dialogs every further shake and
			// requestFeedback is ignored, until cancelFeedbackDialog lowers the count.
			if (shakeCount >= maxOnShake) return;

			Activity activity = activityProvider.getCurrentActivity();
			if (activity == null) {
				Log.w(LogTags.TAG, "onShake failed, can't find Activity");
				return;
			}

			// Prevents a second dialog while one is shown or the feedback screen is open.
			// shakeCount only rises when a dialog is actually shown.
			if (dialog == null && !ProvideFeedbackActivity.isOpen) {
				shakeCount++;

				// An unused bundle from an earlier dialog, as after reopenDialog, is reused
				// instead of taking a new snapshot.
				if (bundleId == null) {
					HashMap feedbackData = buildFeedbackData();
					// The cast holds because buildFeedbackData stores the elapsed time as a boxed
					// float.
					this.elapsedSeconds = (Float) feedbackData.get(FeedbackKeys.ELAPSED_TIME);
					bundleId = BundleManager.getInstance().register(feedbackData);
				}
				Log.d(LogTags.TAG, FeedbackKeys.SHAKE_LOG_MESSAGE + ", bundleId: " + bundleId);

				// Show a dialog asking the user if they would like to
				// send feedback.
				AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(activity);
				builder.setTitle(FeedbackKeys.DIALOG_TITLE);
				builder.setMessage(FeedbackKeys.DIALOG_MESSAGE);
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setOnCancelListener(cancelListener);
				builder.setPositiveButton("Yes", new PositiveClickListener(bundleId, elapsedSeconds));
				builder.setNegativeButton("No", dismissClickListener);
				dialog = builder.create();
				dialog.show();
			}
		}
	}

	public HashMap buildFeedbackData() {
		// Milliseconds since the session start, divided by 1000. Example: a start 90,500 ms ago
		// gives 90.5.
		float elapsed = (System.currentTimeMillis() - sessionInfo.getStartTime()) / 1000.0f;

		HashMap feedbackData = new HashMap(7);
		feedbackData.put(FeedbackKeys.SESSION_TOKEN, sessionInfo.getRecorder().getSessionId());
		feedbackData.put(FeedbackKeys.ELAPSED_TIME, elapsed);
		feedbackData.put(FeedbackKeys.FEEDBACK_OPTIONS, options);
		feedbackData.put(FeedbackKeys.ENDPOINT_CLIENT, new EndpointClient(sessionInfo.getEndpointUrl()));
		feedbackData.put(FeedbackKeys.SCREEN_NAME, sessionInfo.getScreenName());
		DeviceState deviceState = ScreenshotCapture.captureSnapshot(sessionInfo);
		// Stored as null when the capture returns no device state.
		feedbackData.put(FeedbackKeys.SCREENSHOT, (deviceState == null ? null : deviceState.getScreenshot()));
		feedbackData.put(FeedbackKeys.TESTER_EMAIL, sessionInfo.getTesterEmail());
		feedbackData.put(FeedbackKeys.VIDEO_SETTINGS, sessionInfo.getSettings().toString());
		feedbackData.put(FeedbackKeys.USER_ATTRIBUTES, sessionInfo.getUserAttributes());
		feedbackData.put(FeedbackKeys.PACKAGE_NAME, sessionInfo.getPackageName());
		feedbackData.put(FeedbackKeys.VERSION_NAME, sessionInfo.getVersionName());
		feedbackData.put(FeedbackKeys.VERSION_CODE, sessionInfo.getVersionCode());
		feedbackData.put(FeedbackKeys.DEVICE_INFO, sessionInfo.getDeviceInfo());
		feedbackData.put(FeedbackKeys.IDENTITY, sessionInfo.getIdentity());
		feedbackData.put(FeedbackKeys.LOGS, sessionInfo.getLogs());
		return feedbackData;
	}

	public void requestFeedback() {
		// Behaves like a physical shake, including the max-shakes limit and the lock.
		this.shakeListener.onShake();
	}

	/**
	 * Cancel Dialog if it is displayed
	 */
	public void cancelFeedbackDialog() {
		if (null != this.dialog) {
			// Returns the shake to the count, so a dialog closed this way does not use up the
			// limit.
			shakeCount--;
			DialogUtils.dismissQuietly(this.dialog);
		}
	}

	/**
	 * Drop the current dialog, if any,
	 * and show it again
	 */
	public void reopenDialog() {
		if (this.dialog != null) {
			// Clearing the reference lets onShake pass its dialog == null check. Because bundleId
			// is kept, the new dialog reuses the same feedback data and counts toward the limit
			// again.
			this.dialog = null;
			onShake();
		}
	}

	/**
	 * Open Feedback Activity (aka: Provide Feedback Activity)
	 */
	public void openFeedbackDirectly() {
		synchronized (this.lock) {
			// There is no shakeCount check here, so opening directly is not limited by the
			// maximum.
			if (sessionInfo == null) return;
			Activity activity = activityProvider.getCurrentActivity();
			if (activity == null) {
				Log.w(LogTags.TAG, "onShake failed, can't find Activity");
				return;
			}
			if (dialog == null && !ProvideFeedbackActivity.isOpen) {
				if (bundleId == null) {
					HashMap feedbackData = buildFeedbackData();
					elapsedSeconds = (Float) feedbackData.get(FeedbackKeys.ELAPSED_TIME);
					bundleId = BundleManager.getInstance().register(feedbackData);
				}
				Log.d(LogTags.TAG, FeedbackKeys.OPEN_LOG_MESSAGE + ", bundleId: " + bundleId);
				openProvideFeedback(bundleId, elapsedSeconds);
			}
		}
	}


	/**
	 * Start feedback activity, or open the feedback URL when options provide one
	 */
	private void openProvideFeedback(int bundleId, float elapsedSeconds) {
		Activity activity = activityProvider.getCurrentActivity();
		if (activity == null) {
			Log.w(LogTags.TAG, "openProvideFeedback failed, can't find Activity");
			return;
		}

		Log.d(LogTags.TAG, "openPF " + bundleId);
		Intent intent;
		// A browser URL takes precedence. The registered bundle is then not passed on, only the
		// URL's query parameters.
		if (options != null && options.getBrowserUrl() != null) {

			Uri uri = buildFeedbackUri(activity, options.getBrowserUrl(), elapsedSeconds);
			intent = new Intent(Intent.ACTION_VIEW, uri);

		} else {
			intent = new Intent(activity, ProvideFeedbackActivity.class);
			intent.putExtra(FeedbackKeys.BUNDLE_ID, bundleId);
		}

		activity.startActivity(intent);

		// Cleared after launch so the next request registers new data. The registered entry is not
		// removed from BundleManager here.
		this.bundleId = null;
	}


	private Uri buildFeedbackUri(Context context, String url, float timestamp) {
		// appendQueryParameter encodes it.
		String sessionAddress = this.sessionInfo.getRecorder().getSessionUrl();

		Uri.Builder uri = Uri.parse(url).buildUpon();
		// appendParameter skips null values, so a session with no user id, for example, adds no
		// user parameter.
		appendParameter(uri, "sessionUrl", sessionAddress);
		// The elapsed session time in seconds as a float string, e.g. "90.5".
		appendParameter(uri, "timestamp", String.valueOf(timestamp));
		appendParameter(uri, "user", this.sessionInfo.getUserId());
		appendParameter(uri, "platform", "android");
		appendParameter(uri, "packageName", PackageUtils.getPackageName(context));
		appendParameter(uri, "versionName", PackageUtils.getVersionName(context));
		appendParameter(uri, "versionCode", String.valueOf(PackageUtils.getVersionCode(context)));
		appendParameter(uri, "screenName", this.sessionInfo.getScreenName());
		return uri.build();
	}


	private Uri.Builder appendParameter(Uri.Builder builder, String key, String value) {
		if (null != value) {
			return builder.appendQueryParameter(key, value);
		}
		return builder;
	}

	public void startShakeDetection() {
		this.listening = true;
		// The listening flag is set before registering. Readings then arrive on shakeDetector at
		// the normal sensor delay.
		sensorManager.registerListener(shakeDetector,
			sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stopShakeDetection() {
		this.listening = false;
		// Unregisters the detector only for the default accelerometer.
		sensorManager.unregisterListener(shakeDetector,
			sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	public boolean isListening() {
		return this.listening;
	}

	public void setOptions(FeedbackOptions options) {
		// Read when the feedback data is built and when feedback is opened, so options must be set
		// before a request for them to apply.
		this.options = options;
	}

}
