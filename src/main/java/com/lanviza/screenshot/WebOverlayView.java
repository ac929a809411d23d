package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * View that draws a linked WebView's content into its own canvas by calling the WebView's onDraw
 * through reflection.
 */
public class WebOverlayView extends View {
	private WebView webView;

	public WebOverlayView(Context ctx) {
		super(ctx);
	}

	void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (this.webView != null) {
				Class[] parameterTypes = new Class[]{Canvas.class};
				// Looked up on WebView itself, which declares onDraw; invoking it still runs a
				// subclass's override.
				Method m = WebView.class.getDeclaredMethod("onDraw", parameterTypes);
				m.setAccessible(true);
				m.invoke(webView, new Object[]{canvas});
			}
		} catch (OutOfMemoryError | Exception e) {
		}

	}
}
