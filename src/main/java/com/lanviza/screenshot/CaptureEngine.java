package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanviza.views.BitmapUtils;
import com.lanviza.views.ViewNode;
import com.lanviza.views.ViewTreeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Draws the app's visible windows, each at its place on screen, into one bitmap and hands it to a
 * CaptureCallback with the view tree, the text on screen and the ads when asked for. Views the
 * filter hides, and text fields when masking is on, are painted over.
 */
public class CaptureEngine {
	/**
	 * Class name prefixes of ad views, with the ad network each belongs to.
	 */
	private static final String[][] AD_NETWORKS = {
			{"com.google.android.gms.ads.", "admob"},
			{"com.facebook.ads.", "facebook"}
	};
	private static final long SURFACE_COPY_TIMEOUT = 500;

	private final CaptureCallback callback;
	private final Paint maskPaint = new Paint();
	private boolean surfaceCaptureEnabled;
	private boolean viewHierarchyEnabled;
	private boolean adsDetectionEnabled;
	private boolean textCaptureEnabled;
	private boolean maskingEnabled;
	/**
	 * Receives PixelCopy results while the UI thread waits for them.
	 */
	private HandlerThread copyThread;

	public CaptureEngine(CaptureCallback callback) {
		this.callback = callback;
		maskPaint.setColor(Color.BLACK);
	}

	public void setSurfaceCaptureEnabled(boolean enabled) {
		this.surfaceCaptureEnabled = enabled;
	}

	public void setViewHierarchyEnabled(boolean enabled) {
		this.viewHierarchyEnabled = enabled;
	}

	public void setAdsDetectionEnabled(boolean enabled) {
		this.adsDetectionEnabled = enabled;
	}

	public void setTextCaptureEnabled(boolean enabled) {
		this.textCaptureEnabled = enabled;
	}

	public void setMaskingEnabled(boolean enabled) {
		this.maskingEnabled = enabled;
	}

	/**
	 * Runs on the UI thread and always calls onFrame before returning; when drawing fails the
	 * bitmap is null, so the caller is never left waiting for a frame.
	 */
	public void capture(int width, int height, ViewFilter filter, List visibleViews) {
		Bitmap bitmap = null;
		ViewNode tree = null;
		Set texts = null;
		List ads = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			for (View root : (List<View>) visibleViews) {
				drawAt(canvas, root, root);
				for (Object webView : ViewTreeUtils.findByClass(root, WebView.class)) {
					if (((View) webView).isShown()) {
						WebOverlayView overlay = new WebOverlayView(root.getContext());
						overlay.setWebView((WebView) webView);
						drawAt(canvas, overlay, (View) webView);
					}
				}
				if (surfaceCaptureEnabled && Build.VERSION.SDK_INT >= 24) {
					drawSurfaces(canvas, root);
				}
				mask(canvas, root, filter);
			}
			if (viewHierarchyEnabled || textCaptureEnabled) {
				Set found = new HashSet();
				ViewNode node = ViewTreeUtils.buildTree(visibleViews, filter, width, height, found);
				tree = viewHierarchyEnabled ? node : null;
				texts = textCaptureEnabled ? found : null;
			}
			if (adsDetectionEnabled) {
				ads = findAds(visibleViews);
			}
		} catch (Throwable t) {
			// A window that cannot be drawn (zero size, out of memory) gives no frame this time.
			bitmap = null;
		}
		callback.onFrame(bitmap, tree, texts, ads);
	}

	/**
	 * Stand-in for reading Unity's GL framebuffer, which needs the engine itself: the player view is
	 * drawn on the UI thread and its pixels laid out as glReadPixels returns them (rows bottom-up,
	 * RGBA), then reported as a raw frame.
	 */
	public void captureUnityPlayer(final View unityPlayer) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					long start = System.currentTimeMillis();
					int w = unityPlayer.getWidth();
					int h = unityPlayer.getHeight();
					Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					unityPlayer.draw(new Canvas(bitmap));
					int[] pixels = new int[w * h];
					bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
					// flipVertically swaps rows and red with blue, so it also turns ARGB into GL order.
					callback.onRawFrame(new Frame(BitmapUtils.flipVertically(pixels, w, h), w, h), System.currentTimeMillis() - start);
				} catch (Throwable t) {
					callback.onFrame(null, null, null, null);
				}
			}
		});
	}

	private static Rect screenBounds(View view) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
	}

	/**
	 * Draws a view into the canvas at the screen place of another (the same view, or the WebView an
	 * overlay stands for), clipped to that place.
	 */
	private static void drawAt(Canvas canvas, View drawn, View place) {
		Rect bounds = screenBounds(place);
		canvas.save();
		canvas.clipRect(bounds);
		canvas.translate(bounds.left, bounds.top);
		drawn.draw(canvas);
		canvas.restore();
	}

	/**
	 * SurfaceViews leave a hole when drawn; the surfaces the callback hands back are copied into it
	 * with PixelCopy. A copy that fails or takes too long leaves the hole.
	 */
	private void drawSurfaces(Canvas canvas, View root) throws InterruptedException {
		for (Object found : ViewTreeUtils.findByClass(root, SurfaceView.class)) {
			SurfaceView view = (SurfaceView) found;
			SurfaceHolder holder = view.isShown() ? callback.onSurface(view.getHolder()) : null;
			if (holder == null || !holder.getSurface().isValid()) {
				continue;
			}
			if (copyThread == null) {
				copyThread = new HandlerThread("lanviza-surface-copy");
				copyThread.start();
			}
			Bitmap copy = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			final int[] result = new int[1];
			final CountDownLatch done = new CountDownLatch(1);
			PixelCopy.request(holder.getSurface(), copy, new PixelCopy.OnPixelCopyFinishedListener() {
				@Override
				public void onPixelCopyFinished(int copyResult) {
					result[0] = copyResult;
					done.countDown();
				}
			}, new Handler(copyThread.getLooper()));
			if (done.await(SURFACE_COPY_TIMEOUT, TimeUnit.MILLISECONDS) && result[0] == PixelCopy.SUCCESS) {
				Rect bounds = screenBounds(view);
				canvas.drawBitmap(copy, bounds.left, bounds.top, null);
			}
		}
	}

	/**
	 * Paints over every shown view that must not be seen; its children are covered with it.
	 */
	private void mask(Canvas canvas, View view, ViewFilter filter) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (filter.shouldHide(view) || (maskingEnabled && view instanceof EditText)) {
			canvas.drawRect(screenBounds(view), maskPaint);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				mask(canvas, group.getChildAt(i), filter);
			}
		}
	}

	private static List findAds(List roots) {
		List ads = new ArrayList();
		for (View root : (List<View>) roots) {
			for (String[] network : AD_NETWORKS) {
				for (Object found : ViewTreeUtils.findByClassPrefix(root, network[0])) {
					View view = (View) found;
					if (view.isShown()) {
						ads.add(new AdSpot(view, network[1], screenBounds(view)));
					}
				}
			}
		}
		return ads;
	}
}
