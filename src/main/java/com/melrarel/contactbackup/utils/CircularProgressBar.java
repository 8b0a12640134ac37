/*
 * Draws a progress ring whose setters store a value and call invalidate, while onDraw repaints
 * everything from that stored state. Updates can therefore come at any rate, and a frame shows
 * only the last values set before it.
 */
package com.melrarel.contactbackup.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise to the progress (0 to 100), with a title and a subtitle inside.
 */
public class CircularProgressBar extends View {
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private String title = "";
	private String subTitle = "";
	private int progress;

	public CircularProgressBar(Context context) {
		this(context, null);
	}

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stroke widths and text sizes are in dp scaled by density. On a density 2 screen the ring
		// is 20 px thick and the title 56 px.
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(10 * density);
		ringPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(10 * density);
		progressPaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(28 * density);
		titlePaint.setColor(Color.DKGRAY);
		subTitlePaint.setTextAlign(Paint.Align.CENTER);
		subTitlePaint.setTextSize(14 * density);
		subTitlePaint.setColor(Color.GRAY);
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
		invalidate();
	}

	public void setProgress(int progress) {
		// Clamped to 0..100, so 150 becomes 100 and -5 becomes 0, and onDraw never sweeps past a
		// full circle or backwards.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A stroke is centred on the rect edge, so with no inset half of it would be clipped.
		// Insetting by the full width keeps the ring inside the view.
		float inset = ringPaint.getStrokeWidth();
		ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(ring, 0, 360, false, ringPaint);
		// The arc starts at -90 degrees, the top, and sweeps clockwise. Float division keeps
		// partial degrees: progress 37 sweeps 37 * 360 / 100 = 133.2 degrees.
		canvas.drawArc(ring, -90, progress * 360 / 100f, false, progressPaint);
		// Text y is the baseline, so the title sits just above the centre and the subtitle one and
		// a half of its own text sizes lower.
		canvas.drawText(title, getWidth() / 2f, getHeight() / 2f, titlePaint);
		canvas.drawText(subTitle, getWidth() / 2f, getHeight() / 2f + subTitlePaint.getTextSize() * 1.5f, subTitlePaint);
	}
}
