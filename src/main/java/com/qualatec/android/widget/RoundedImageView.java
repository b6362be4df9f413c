/*
 * Clips an ImageView's drawing to a rounded rectangle over its padded content area, rebuilt on
 * each draw, so any drawable and scale type get round corners. The radius comes from the
 * corner_radius attribute, or 6 dp converted by the display density.
 */
package com.qualatec.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.qualatec.android.xdoolii.R;

/**
 * An ImageView whose picture has rounded corners (attribute corner_radius), however the drawable
 * was set: the content is clipped when drawn. scaleType works as in ImageView.
 */
public class RoundedImageView extends ImageView {
	private static final float DEFAULT_RADIUS_DP = 6;

	private final float cornerRadius;
	private final Path clipPath = new Path();
	private final RectF clipRect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius,
				DEFAULT_RADIUS_DP * getResources().getDisplayMetrics().density);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The clip follows the padded area, not the drawable's bounds, so a picture smaller than
		// the view is rounded only where it reaches the corners.
		clipRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		clipPath.reset();
		clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
		// Saving before the clip and restoring afterwards keeps the clip from affecting later
		// drawing on the same canvas.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
