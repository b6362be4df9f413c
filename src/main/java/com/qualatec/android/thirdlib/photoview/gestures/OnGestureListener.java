/*
 * Callbacks a gesture detector raises for drags (as deltas), flings (start point and velocity) and
 * scales around a focus point.
 */
package com.qualatec.android.thirdlib.photoview.gestures;

public interface OnGestureListener {

	public void onDrag(float dx, float dy);

	public void onFling(float startX, float startY, float velocityX,
			float velocityY);

	public void onScale(float scaleFactor, float focusX, float focusY);

}
