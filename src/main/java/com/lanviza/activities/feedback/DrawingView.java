/*
 * Freehand drawing surface: touches grow a Path that is drawn into an offscreen ARGB bitmap
 * through its own Canvas, and onDraw paints that bitmap plus the live path. Until initBitmap runs
 * there is no bitmap or canvas, so nothing is drawn and touches are not consumed. Erasing uses the
 * CLEAR transfer mode, which makes pixels transparent so whatever lies beneath the view shows
 * through.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View implements View.OnTouchListener {

	private Bitmap bitmap;
	private Canvas canvas;
	private Path path;
	private Paint paint;
	private Paint bitmapPaint;
	/**
	 * Stroke widths in px, picked by index; the constructor starts with index 1, which is 15 px.
	 */
	private int[] strokeWidths = {10, 15, 40};

	public DrawingView(Context context) {
		this(context, null, 0);
	}

	public DrawingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		path = new Path();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidths[1]);

		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		setFocusable(true);
		setFocusableInTouchMode(true);

		setOnTouchListener(this);
	}

	void initBitmap(int width, int height) {
        // Replaces any earlier bitmap, so strokes drawn before a second call are lost.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	public void clear() {
		if (canvas == null) return; // Edge case where DrawingView has not yet created a canvas instance
		// CLEAR mode wipes every pixel to transparent rather than painting a color over them.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		invalidate();
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setEraser(boolean enable) {
		if (enable) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			paint.setXfermode(null);
		}
	}

	public void setStrokeSize(int i) {
		// Out-of-range indexes are ignored: 3 or -1 leave the width unchanged.
		if (i < 0 || i >= strokeWidths.length) return;
		paint.setStrokeWidth(strokeWidths[i]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) return;

		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (canvas == null) return false;

		float eventX = event.getX();
		float eventY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(eventX, eventY);
			break;
		// Each move extends the path and redraws all of it so far into the bitmap, so the bitmap
		// already holds the stroke before the finger lifts.
		case MotionEvent.ACTION_MOVE:
			path.lineTo(eventX, eventY);
			canvas.drawPath(path, paint);
			break;
		case MotionEvent.ACTION_UP:
			canvas.drawPath(path, paint);
			// Reset after the final draw so the next stroke starts a new path.
			path.reset();
			break;
		default:
			return false;
		}

		invalidate();
		return true;
	}

}
