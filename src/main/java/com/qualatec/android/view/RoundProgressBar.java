/*
 * Draws a ring and, over it, an arc whose sweep is the share progress/max of a full turn, starting
 * at the top and running clockwise. Colours, stroke width and max come from XML attributes or
 * their defaults; the setters store or clamp a value and ask for a redraw.
 */
package com.qualatec.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qualatec.android.xdoolii.R;

/**
 * A ring (roundColor) with the progress drawn over it as an arc (roundProgressColor), clockwise
 * from the top; both roundWidth wide. Progress runs from 0 to max (100 unless set).
 */
public class RoundProgressBar extends View {

	/**
	 * One stroke paint serves both draws; only its colour changes between them.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int max;
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, 0xFFDDDDDD);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, 0xFF2E9D44);
		// The default width of 4 dp is converted to pixels by the display density; max defaults to
		// 100.
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth,
				4 * getResources().getDisplayMetrics().density);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		a.recycle();
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int progress) {
		// Clamped to 0..max, so with max 100 a value of 130 becomes 100 and -5 becomes 0;
		// postInvalidate allows calls from any thread.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	public void setCricleProgressColor(int color) {
		roundProgressColor = color;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The oval is inset by half the stroke, so the stroke, centred on the oval's outline,
		// stays inside the padded area: in a 100 px view with no padding and width 8, the oval
		// spans 4 to 96.
		float half = roundWidth / 2;
		oval.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawOval(oval, paint);
		paint.setColor(roundProgressColor);
		// An angle of -90 degrees is the top, and progress 25 of 100 sweeps 90 degrees; the float
		// multiply comes first, so the division does not truncate.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
	}
}
