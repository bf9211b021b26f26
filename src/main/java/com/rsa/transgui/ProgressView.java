/*
 * Draws a horizontal bar from the public progress field: a dark blue fill from the left, a gray
 * outline around the view, and the value as a centered percentage with one decimal. Callers set
 * progress and redraw; the value is not clamped.
 */
package com.rsa.transgui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

	public double progress;

	private Paint paint;

	public ProgressView(Context context) {
		super(context);
		progress = 0.0;
		paint = new Paint();
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		progress = 0.0;
		paint = new Paint();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progress = 0.0;
		paint = new Paint();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int w, h, x;

		w = getWidth();
		h = getHeight();

		paint.setColor(Color.rgb(0, 0, 150));
		paint.setStyle(Paint.Style.FILL);
		// Width scales over w - 1 so a progress of 1 reaches the outline; e.g. progress 0.5 with w
		// = 201 gives x = 100.
		x = (int) (progress * (w - 1));
		canvas.drawRect(0, 0, x, h - 1, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(0, 0, w - 1, h - 1, paint);

		paint.setColor(Color.GRAY);
		paint.setTextSize((int) (h * 0.8));
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(String.format("%.01f%%", progress * 100), w / 2, (int) (h * 0.8), paint);
	}
}
