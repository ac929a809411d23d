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
				// getDeclaredMethod searches only the exact runtime class, so a subclass that does
				// not declare onDraw itself throws, and nothing is drawn.
				Method m = webView.getClass().getDeclaredMethod("onDraw", parameterTypes);
				m.setAccessible(true);
				m.invoke(webView, new Object[]{canvas});
			}
		} catch (OutOfMemoryError | Exception e) {
		}

	}
}
