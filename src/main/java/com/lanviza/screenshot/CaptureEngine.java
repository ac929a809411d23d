package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanviza.views.BitmapUtils;
import com.lanviza.views.ViewNode;
import com.lanviza.views.ViewTreeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Draws the app's visible windows, each at its place on screen, into one bitmap and hands it to a
 * CaptureCallback with the view tree and the text on screen when asked for. Views the
 * filter hides, and text fields when masking is on, are painted over.
 */
public class CaptureEngine {
	private final CaptureCallback callback;
	private final Paint maskPaint = new Paint();
	private boolean viewHierarchyEnabled;
	private boolean textCaptureEnabled;
	private boolean maskingEnabled;

	public CaptureEngine(CaptureCallback callback) {
		this.callback = callback;
		// Masks are solid black rectangles.
		maskPaint.setColor(Color.BLACK);
	}

	/**
	 * No option asks for SurfaceView contents, so this engine copies none: they stay as drawn.
	 */
	public void setSurfaceCaptureEnabled(boolean enabled) {
	}

	public void setViewHierarchyEnabled(boolean enabled) {
		this.viewHierarchyEnabled = enabled;
	}

	/**
	 * No option asks for ad detection, so this engine reports no ads.
	 */
	public void setAdsDetectionEnabled(boolean enabled) {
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
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// For each window, the root is drawn first, then its WebView overlays, then the masks.
			// Masking last also covers the web content an overlay drew.
			for (View root : (List<View>) visibleViews) {
				drawAt(canvas, root, root);
				for (Object webView : ViewTreeUtils.findByClass(root, WebView.class)) {
					// Only WebViews that are shown get an overlay.
					if (((View) webView).isShown()) {
						WebOverlayView overlay = new WebOverlayView(root.getContext());
						overlay.setWebView((WebView) webView);
						drawAt(canvas, overlay, (View) webView);
					}
				}
				// Masks use screen coordinates, the same as the bitmap.
				mask(canvas, root, filter);
			}
			// One tree walk feeds both outputs. What was not asked for is left null.
			if (viewHierarchyEnabled || textCaptureEnabled) {
				Set found = new HashSet();
				ViewNode node = ViewTreeUtils.buildTree(visibleViews, filter, width, height, found);
				tree = viewHierarchyEnabled ? node : null;
				texts = textCaptureEnabled ? found : null;
			}
		} catch (Throwable t) {
			// A window that cannot be drawn (zero size, out of memory) gives no frame this time.
			bitmap = null;
		}
		// Called exactly once, whether or not drawing failed. A failure in building the tree also
		// nulls the bitmap.
		callback.onFrame(bitmap, tree, texts, null);
	}

	/**
	 * Stand-in for reading Unity's GL framebuffer, which needs the engine itself: the player view is
	 * drawn on the UI thread and its pixels laid out as glReadPixels returns them (rows bottom-up,
	 * RGBA), then reported as a raw frame.
	 */
	public void captureUnityPlayer(final View unityPlayer) {
		// Posted to the main looper because views are drawn on the UI thread. The caller can run
		// on any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					// The time covers the draw, the pixel copy and the flip.
					long start = System.currentTimeMillis();
					int w = unityPlayer.getWidth();
					int h = unityPlayer.getHeight();
					// A zero width or height throws here and ends in the catch below.
					Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					unityPlayer.draw(new Canvas(bitmap));
					int[] pixels = new int[w * h];
					bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
					// flipVertically swaps rows and red with blue, so it also turns ARGB into GL order.
					callback.onRawFrame(new Frame(BitmapUtils.flipVertically(pixels, w, h), w, h), System.currentTimeMillis() - start);
				} catch (Throwable t) {
					// A failed read is reported as an empty frame, so the caller is not left
					// waiting.
					callback.onFrame(null, null, null, null);
				}
			}
		});
	}

	/**
	 * For example, a 50x30 view at (100, 200) gives Rect(100, 200, 150, 230).
	 */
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
		// Save and restore keep the clip and the translation from reaching the next window.
		canvas.save();
		canvas.clipRect(bounds);
		// The bitmap's origin is the screen's origin, so each view lands at its screen place.
		canvas.translate(bounds.left, bounds.top);
		drawn.draw(canvas);
		canvas.restore();
	}

	/**
	 * Paints over every shown view that must not be seen; its children are covered with it.
	 */
	private void mask(Canvas canvas, View view, ViewFilter filter) {
		// INVISIBLE and GONE views are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Hidden views and, with masking on, EditText views are covered whole. Their children are
		// not visited.
		if (filter.shouldHide(view) || (maskingEnabled && view instanceof EditText)) {
			canvas.drawRect(screenBounds(view), maskPaint);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				mask(canvas, group.getChildAt(i), filter);
			}
		}
	}
}
