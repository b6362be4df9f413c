/*
 * Touch-event consumer that reports whether it is scaling and notifies one gesture listener.
 */
package com.qualatec.android.thirdlib.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);

	boolean isScaling();

	void setOnGestureListener(OnGestureListener listener);

}
