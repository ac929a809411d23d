package com.lanviza.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.LogTags;
import com.lanviza.lifecycle.ActivityProvider;
import com.lanviza.lifecycle.Session;
import com.lanviza.options.CaptureSettings;
import com.lanviza.crash.SessionGuard;
import com.lanviza.event.CaptureEvent;
import com.lanviza.network.request.Callback;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.client.NetworkUtils;
import com.lanviza.views.BitmapUtils;
import com.lanviza.views.FeedbackKeys;
import com.lanviza.views.FrameComparator;
import com.lanviza.views.ViewNode;
import com.lanviza.views.ViewTreeUtils;
import com.lanviza.views.WindowReflection;
import com.lanviza.upload.EventLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timer task that drives periodic screen capture; each tick passes a chain of guards, then either
 * resends the last failed upload or starts a new capture, with encoding and upload done on a
 * private handler thread.
 */
public class ScreenshotCapture extends TimerTask {

	public static final int SCREENSHOT_TYPE = 0;
	private final EventLogger eventSink;
	private final CaptureSettings settings;
	private final Session session;
	private final ActivityProvider activityProvider;
	private final ViewFilter viewFilter;
	private final CaptureListener listener;
	private IntervalTracker intervalTracker;
	public Runnable captureTask;
	private final CaptureEngine detector;
	private EndpointClient restClient;
	/**
	 * Declared but never read; the spacing between attempts comes from intervalTracker instead.
	 */
	private final long minDelayMs = 150;
	private long lastScreenshotTime;
	private final HandlerThread handlerThread;
	private final Handler handler;
	private boolean stopped = false;
	private boolean paused = false;
	/**
	 * Set when a capture or upload starts and cleared only by the success, failure, skip or error
	 * paths, so at most one capture is in flight at a time.
	 */
	private volatile boolean busy = false;
	/**
	 * Start of the wait that every later tick must honour before trying again; it is refreshed on
	 * each skip, failure and success.
	 */
	private volatile long lastAttemptTime = 0;
	/**
	 * When set, the next eligible tick resends lastPayload instead of capturing a new frame.
	 */
	private boolean resendPending = false;
	private int seq = 0;
	private Bitmap bitmap = null;
	private Frame rawFrame = null;
	private ViewNode viewNodes = null;
	private Set textOnScreen = null;
	private List adList = null;
	private FrameComparator lastFrame = null;
	private PendingPayload lastPayload;
	private Class unityPlayerClass = null;

	public ScreenshotCapture(EventLogger eventLogger, CaptureSettings settings, Session session,
							 ActivityProvider activityProvider, CaptureListener listener) {
		this.detector = new CaptureEngine(new CaptureCallback() {
			@Override
			public void onFrame(Bitmap bitmap, ViewNode viewNodes, Set textOnScreen, List ads) {
				// Stores the results in fields read later by captureTask on the handler thread, so
				// each new frame replaces the previous one even if it was never processed.
				ScreenshotCapture.this.bitmap = bitmap;
				ScreenshotCapture.this.adList = ads;
				ScreenshotCapture.this.viewNodes = viewNodes;
				ScreenshotCapture.this.textOnScreen = textOnScreen;
				handler.post(captureTask);
				session.getRecorder().setScreenshot(bitmap);
			}

			@Override
			public SurfaceHolder onSurface(SurfaceHolder holder) {
				return null;
			}

			@Override
			public void onRawFrame(Frame frame, long lastScreenshotTime) {
				ScreenshotCapture.this.lastScreenshotTime = lastScreenshotTime;
				if (ScreenshotCapture.this.intervalTracker.recordCaptureTime(ScreenshotCapture.this.lastScreenshotTime)) {
					ScreenshotCapture.this.listener.onIntervalMeasured(ScreenshotCapture.this.lastScreenshotTime);
				}
				session.getRecorder().setFrame(frame);
				// A raw frame replaces any pending bitmap; captureTask converts rawFrame into a
				// bitmap itself.
				ScreenshotCapture.this.bitmap = null;
				ScreenshotCapture.this.rawFrame = frame;
				ScreenshotCapture.this.adList = null;
				ScreenshotCapture.this.viewNodes = null;
				ScreenshotCapture.this.textOnScreen = null;
				handler.post(captureTask);
			}
		});

		captureTask = new Runnable() {
			private ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();
			private final WeakHashMap webViewUrls = new WeakHashMap(2);

			@Override
			public void run() {

				// bitmap was not ready from detector in this case, process Frame
				if (ScreenshotCapture.this.rawFrame != null) {
					ScreenshotCapture.this.rawFrame.pixels =
							BitmapUtils.toArgb(ScreenshotCapture.this.rawFrame.getRawPixels(), ScreenshotCapture.this.rawFrame.getWidth(), ScreenshotCapture.this.rawFrame.getHeight());

					ScreenshotCapture.this.bitmap = Bitmap.createBitmap(ScreenshotCapture.this.rawFrame.pixels, ScreenshotCapture.this.rawFrame.getWidth(),
							ScreenshotCapture.this.rawFrame.getHeight(), Bitmap.Config.ARGB_8888);
					ScreenshotCapture.this.rawFrame = null;
				}

				// Clears busy so the timer can try again on the next tick.
				if ((ScreenshotCapture.this.bitmap == null)) {
					busy = false;
					return;
				}

				// determine if this screenshot is different than previous one
				if (lastFrame != null) {
					// An unchanged screen is dropped without an upload, but lastAttemptTime still
					// moves forward, so the next attempt waits a full interval.
					if (!lastFrame.isChangedFrom(bitmap)) {
						ScreenshotCapture.this.bitmap = null;
						viewNodes = null;
						textOnScreen = null;
						busy = false;
						lastAttemptTime = System.currentTimeMillis();
						return;
					}
				}

				// The comparison baseline is replaced only for frames that differ, so a slow drift
				// is measured against the last frame that was sent.
				lastFrame = new FrameComparator(ScreenshotCapture.this.bitmap);
				sendScreenshot(ScreenshotCapture.this.session.getScreenName() != null
								? ScreenshotCapture.this.session.getScreenName()
								: "NONE",
						ScreenshotCapture.this.bitmap,
						viewNodes,
						textOnScreen);
			}

			private void sendScreenshot(String currentScreen, Bitmap bitmap, ViewNode viewNodes, Set textOnScreen) {
				// Blank frames are dropped the same way as unchanged ones, and seq is not
				// increased.
				if (BitmapUtils.isBlack(bitmap)) {
					Log.d(LogTags.TAG, FeedbackKeys.MSG_SCREENSHOT_SKIPPED);
					ScreenshotCapture.this.bitmap = null;
					ScreenshotCapture.this.viewNodes = null;
					ScreenshotCapture.this.textOnScreen = null;
					busy = false;
					lastAttemptTime = System.currentTimeMillis();
					return;
				}

				try {
					long timestamp = System.currentTimeMillis();

					// The buffer is reused for every capture, so it has to be reset before each
					// encode.
					streamBuffer.reset();
					int quality = settings.getJpegQuality();
					Bitmap scaled;
					// With a scale of 0.5, a 1080x1920 bitmap is encoded at 540x960. A scale small
					// enough to reach a width or height of 0 makes createScaledBitmap throw, and
					// the catch below turns that into resetState.
					int w = (int) (((float) bitmap.getWidth()) * settings.getVideoQuality());
					int h = (int) (((float) bitmap.getHeight()) * settings.getVideoQuality());
					scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
					scaled.compress(Bitmap.CompressFormat.JPEG, quality, streamBuffer);

					// seq is increased before the events are created, so the view tree, the text
					// event and the upload headers of one frame all carry the same number.
					seq++;

					if (viewNodes != null) {
						Map hints = new HashMap(2);
						hints.put("seq", Integer.valueOf(seq));
						hints.put("viewNode", viewNodes);
						CaptureEvent event = new CaptureEvent(23, hints);
						eventSink.addEvent(event);
					}

					if (textOnScreen != null && textOnScreen.size() > 0) {
						Map hints = new HashMap(2);
						hints.put("seq", Integer.valueOf(seq));
						hints.put("textOnScreen", new ArrayList(textOnScreen));
						CaptureEvent event = new CaptureEvent(28, hints);
						eventSink.addEvent(event);
					}

					Map headers = new HashMap(8);
					headers.put("sessionToken", ScreenshotCapture.this.session.getRecorder().getSessionId());
					headers.put("seq", String.valueOf(seq));
					headers.put("timestamp", String.valueOf(timestamp));
					headers.put(FeedbackKeys.KEY_SCREEN_NAME, currentScreen);
					headers.put("type", String.valueOf(SCREENSHOT_TYPE));
					headers.put("lastScreenshotTime", String.valueOf(lastScreenshotTime));
					headers.put("interval", String.valueOf(intervalTracker.getInterval()));

					if (adList != null && adList.size() > 0) {
						addAdExtra(adList, headers);
					}

					// The byte count recorded here is the JPEG size before the upload, and it is
					// what onCaptureSent later reports.
					SendCallback callback = new SendCallback(streamBuffer.size());
					byte[] bytes = streamBuffer.toByteArray();
					// Kept so that a failed upload can be resent unchanged, with the same seq and
					// timestamp, by resendPrevious.
					lastPayload = new PendingPayload(headers, bytes, callback);
					restClient.uploadScreenshot(headers, bytes, callback);
				} catch (Throwable t) {
					Log.e(LogTags.TAG, FeedbackKeys.MSG_SCREENSHOT_SEND_FAILED);
					resetState();
				}
			}

			private void addAdExtra(List adList, Map headers) throws JSONException {
				// Only the first detected ad is reported.
				List list = ViewTreeUtils.findByClass(((AdSpot) adList.get(0)).getView(), WebView.class);
				String destinationUrl = null;

				if (list != null && list.size() > 0) {
					WebView webView = (WebView) list.get(0);

					// webViewUrls is never filled in this class, so destinationUrl stays null
					// unless entries are added elsewhere.
					if (webViewUrls.containsKey(webView)) {
						destinationUrl = (String) webViewUrls.get(webView);
					}
				}

				JSONObject extra = new JSONObject();
				JSONArray ads = new JSONArray();

				JSONObject ad = new JSONObject();
				ad.put("network", ((AdSpot) adList.get(0)).getNetwork());

				JSONArray rect = new JSONArray();
				rect.put(((AdSpot) adList.get(0)).getBounds().left);
				rect.put(((AdSpot) adList.get(0)).getBounds().top);
				rect.put(((AdSpot) adList.get(0)).getBounds().right);
				rect.put(((AdSpot) adList.get(0)).getBounds().bottom);
				ad.put("rect", rect);

				if (destinationUrl != null) {
					ad.put("destinationUrl", destinationUrl);
				}

				ads.put(ad);
				extra.put("ads", ads);

				// The JSON is URI-encoded so that it can travel as a single header value.
				headers.put("extra", Uri.encode(extra.toString()));
			}
		};

		try {
			// Looked up once; if the Unity player class is present, ticks capture through
			// captureUnity instead of the normal view path.
			this.unityPlayerClass = Class.forName(FeedbackKeys.UNITY_PLAYER_CLASS);
			Log.d(LogTags.TAG, "unityPlayerClass found was found.");
		} catch (ClassNotFoundException e) {
			this.unityPlayerClass = null;
		}

		this.eventSink = eventLogger;
		this.settings = settings;
		this.session = session;
		this.activityProvider = activityProvider;
		this.listener = listener;
		this.viewFilter = session.getViewFilter();

		this.intervalTracker = new IntervalTracker(settings.getScreenshotInterval());
		setRestClient(session.getRecorder().getClient());

		// No option asks for surface capture or ad detection, so both stay off.
		this.detector.setSurfaceCaptureEnabled(false);
		this.detector.setViewHierarchyEnabled(settings.isRecordViewTree());
		this.detector.setAdsDetectionEnabled(false);
		this.detector.setTextCaptureEnabled(settings.isRecordTextOnScreen());
		this.detector.setMaskingEnabled(settings.isHideUserInput());

		// A priority of 1 lowers this thread's priority below the default, so encoding and upload
		// do not compete with the UI.
		this.handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
		this.handlerThread.start();
		this.handler = new Handler(this.handlerThread.getLooper());
	}

	public void setRestClient(EndpointClient rc) {
		this.restClient = rc;
	}

	public void stopThread() {
		this.handlerThread.quit();
	}

	@Override
	public void run() {
		if (stopped) {
			return;
		}

		if (restClient == null) {
			Log.d(LogTags.TAG, "restClient is not set!!");
			return;
		}

		if (paused) {
			return;
		}

		if (settings.isVideoOnlyWifiEnabled()) {
			if (!NetworkUtils.isWifiOn()) {
				listener.onCaptureFailed();
				return;
			}
		}

		if (SessionGuard.isHandling()) {
			return;
		}
		if (!session.isActive()) {
			return;
		}

		if (busy) {
			return;
		}

		// Rate limit: nothing happens until the interval from intervalTracker has passed since the
		// last completed attempt.
		if (System.currentTimeMillis() - lastAttemptTime < intervalTracker.getInterval()) {
			return;
		}

		// A pending resend takes priority over a new capture, so a frame is not lost on a network
		// failure. resendPending stays set until a later success or error clears it.
		if (resendPending && lastPayload != null) {
			busy = true;
			resendPrevious(lastPayload);
			return;
		}

		final View views[] = WindowReflection.getAllViews();
		// busy has not been set yet, so returning here does not stall later ticks.
		if (views == null || views.length == 0) {
			return;
		}

		final List visibleViews = visibleViews(views);

		// busy is set before the Unity or view capture is dispatched; the results come back
		// asynchronously through the engine callback.
		busy = true;

		View rootView = findRootView(views);
		if (captureUnity(rootView)) {
			// If captureUnity returns false, the normal view capture below runs instead.
			return;
		}

		captureViews(visibleViews, viewFilter);
	}

	/**
	 * Takes one synchronous snapshot on the calling thread without uploading it. Returns null when
	 * there are no windows or when the engine reports no bitmap.
	 */
	public static DeviceState captureSnapshot(Session session) {
		final View views[] = WindowReflection.getAllViews();
		if (views == null || views.length == 0) {
			return null;
		}

		final List visibleViews = visibleViews(views);

		final int height = maxHeight(visibleViews);
		final int width = maxWidth(visibleViews);

		final DeviceState result[] = new DeviceState[1];

		CaptureEngine detector = new CaptureEngine(new CaptureCallback() {
			@Override
			public void onFrame(Bitmap bitmap, ViewNode viewNodes, Set textOnScreen, List ads) {
				if (bitmap != null) {
					// The bitmap is copied so that the snapshot stays separate from the engine's
					// bitmap.
					result[0] = new DeviceState(Bitmap.createBitmap(bitmap), viewNodes);
				}
			}

			@Override
			public SurfaceHolder onSurface(SurfaceHolder holder) {
				return null;
			}

			@Override
			public void onRawFrame(Frame frame, long lastScreenshotTime) {

			}
		});
		detector.setViewHierarchyEnabled(session.getSettings().isRecordViewTree());
		detector.setMaskingEnabled(session.getSettings().isHideUserInput());
		detector.setTextCaptureEnabled(session.getSettings().isRecordTextOnScreen());
		detector.capture(width, height, session.getViewFilter(), visibleViews);

		return result[0];
	}

	private static int maxHeight(List views) {
		int h = 0;
		for (View view : (List<View>) views) {
			if (h < view.getHeight()) {
				h = view.getHeight();
			}
		}
		return h;
	}

	private static int maxWidth(List views) {
		int w = 0;
		for (View view : (List<View>) views) {
			if (w < view.getWidth()) {
				w = view.getWidth();
			}
		}
		return w;
	}

	/**
	 * Windows are sorted by ascending Z on API 21 and above, so later windows are drawn on top.
	 * Below API 21 the order from WindowReflection is kept.
	 */
	private static List visibleViews(View[] views) {
		View[] all = Arrays.copyOf(views, views.length);
		if (Build.VERSION.SDK_INT >= 21) {
			Arrays.sort(all, new Comparator() {
				@Override
				public int compare(Object o, Object o2) {
					return compareZ((View) o, (View) o2);
				}

				public int compareZ(View view, View view2) {
					return Float.compare(view.getZ(), view2.getZ());
				}
			});
		}

		List visibleViews = new ArrayList();

		for (View view : all) {
			if (view.isShown()) {
				visibleViews.add(view);
			}
		}

		return visibleViews;
	}

	/** Try to get the root decor view, if unavailable fallback to views[0] */
	private View findRootView(View[] views) {
		Activity activity = activityProvider.getCurrentActivity();
		if (activity != null) {
			View v = activity.getWindow().getDecorView();
			if (v.isShown()) {
				return v;
			}
		}
		// views is non-empty at this point, because run() returns earlier on an empty array.
		return views[0];
	}

	private boolean captureUnity(View rootView) {
		if (unityPlayerClass == null) {
			return false;
		}

		List views = ViewTreeUtils.findByClass(rootView, unityPlayerClass);

		// findByClass is assumed to return a list here; it is not checked for null.
		if (views.isEmpty()) {
			return false;
		}

		View unityPlayer = (View) views.get(0);
		detector.captureUnityPlayer(unityPlayer);
		return true;
	}

	private void captureViews(List views, final ViewFilter filter) {
		final int height = maxHeight(views);
		final int width = maxWidth(views);

		/* Run on UI thread */
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				long st = System.currentTimeMillis();
				detector.capture(width, height, filter, views);
				// Feeds the capture duration to intervalTracker, which can then adapt the interval
				// between captures.
				lastScreenshotTime = System.currentTimeMillis() - st;
				if (intervalTracker.recordCaptureTime(ScreenshotCapture.this.lastScreenshotTime)) {
					listener.onIntervalMeasured(ScreenshotCapture.this.lastScreenshotTime);
				}
			}
		});
	}

	private void resendPrevious(PendingPayload pending) {
		try {
			Log.d(LogTags.TAG, "Resending previous screenshot");
			restClient.uploadScreenshot(pending.headers, pending.data, pending.callback);
		} catch (Throwable t) {
			Log.e(LogTags.TAG, FeedbackKeys.MSG_SCREENSHOT_SEND_FAILED);
			// On a synchronous throw the payload is dropped rather than retried.
			resetState();
		}
	}

	private void scheduleRetry() {
		// Keeps lastPayload and frees the timer so the next eligible tick resends it.
		resendPending = true;
		busy = false;
		lastAttemptTime = System.currentTimeMillis();
	}

	private void resetState() {
		// The attempt is finished either way, so the payload and the frame are released and the
		// next capture waits a full interval.
		resendPending = false;
		lastPayload = null;
		bitmap = null;
		busy = false;
		lastAttemptTime = System.currentTimeMillis();
	}

	public void setPaused(boolean value) {
		this.paused = value;
	}

	public void submitBitmap(Bitmap bitmap) {
		// Injects a bitmap from outside; it is compared, encoded and uploaded like a captured
		// frame, and busy is not checked here.
		this.bitmap = bitmap;
		this.handler.post(captureTask);
	}

	public interface CaptureListener {
		void onCaptureFailed();

		void onCaptureSent(int bytes);

		void onIntervalMeasured(long value);
	}

	private class SendCallback extends Callback {
		private int byteCount;

		public SendCallback(int byteCount) {
			this.byteCount = byteCount;
		}

		@Override
		public void onFailure(Throwable error, String response) {
			super.onFailure(error, response);
			Log.d(LogTags.TAG, "Failed to send screenshot # " + seq + ", Message: " + error.getMessage());
			listener.onCaptureFailed();
			scheduleRetry();
		}

		@Override
		public void onSuccess(String resp) {
			super.onSuccess(resp);
			listener.onCaptureSent(byteCount);
			resetState();
		}
	}

}
