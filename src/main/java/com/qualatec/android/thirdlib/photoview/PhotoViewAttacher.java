/*
 * Turns touch events on one ImageView into a matrix that zooms and moves its drawable. onTouch
 * passes each event to the pinch and drag detector and to the platform tap detector. Drags,
 * pinches, flings and double taps change mSuppMatrix, and every change goes through applyMatrix.
 * applyMatrix pulls the picture back into the view, then sets the image matrix to mBaseMatrix
 * followed by mSuppMatrix. mBaseMatrix fits the drawable into the padded view and is rebuilt, with
 * the zoom reset, when a layout pass finds a new view size; checkMatrixBounds records in
 * mScrollEdge which side edges the picture touches, and onDrag uses that to let the parent take
 * the touch.
 */
package com.qualatec.android.thirdlib.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.qualatec.android.thirdlib.photoview.gestures.GestureDetector;
import com.qualatec.android.thirdlib.photoview.gestures.OnGestureListener;

/**
 * Makes an ImageView whose drawable is set zoomable: pinch and double-tap zoom, drag and fling
 * the zoomed picture, a tap on the picture and a long press reported to their listeners. While the
 * picture is at its smallest, or dragged against a side edge, the parent (a HackyViewPager) may
 * take the touch, so a swipe turns the page.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Zoom limits in units of mSuppMatrix's scale on top of the fitted picture, so 1 is the fitted
	 * size; a double tap cycles through the three, and a pinch is clamped to MIN and MAX.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 2f;
	private static final float MAX_SCALE = 3f;

	/**
	 * Which side edges the picture reaches, as set by checkMatrixBounds: BOTH when the picture is
	 * no wider than the view, NONE when it overflows on both sides.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	public interface OnPhotoTapListener {
		/** x and y: where on the picture, from 0 to 1 of its width and height. */
		void onPhotoTap(View view, float x, float y);
	}

	private final ImageView mImageView;
	private final GestureDetector mScaleDragDetector;
	private final android.view.GestureDetector mTapDetector;

	/**
	 * mBaseMatrix fits the drawable into the view, mSuppMatrix holds the user's zoom and pan on
	 * top of it, and mDrawMatrix is their product; mDisplayRect and mValues are reused scratch
	 * objects, so a rect from getDisplayRect is overwritten by the next call.
	 */
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mValues = new float[9];

	/**
	 * mViewWidth and mViewHeight hold the size seen by the last updateBaseMatrix, so
	 * onGlobalLayout can tell a real size change from any other layout pass.
	 */
	private int mScrollEdge = EDGE_BOTH;
	private int mViewWidth, mViewHeight;
	private FlingRunnable mFling;

	private OnPhotoTapListener mPhotoTapListener;
	private View.OnLongClickListener mLongClickListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		// This replaces any touch listener the view had; MATRIX scale type is needed because
		// ImageView only draws with the image matrix in that mode.
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);

		mScaleDragDetector = new ScaleDragDetector(imageView.getContext());
		mScaleDragDetector.setOnGestureListener(this);
		mTapDetector = new android.view.GestureDetector(imageView.getContext(),
				new android.view.GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						if (mLongClickListener != null) {
							mLongClickListener.onLongClick(mImageView);
						}
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// onSingleTapConfirmed runs only when no double tap follows. The tap is
						// reported only inside the drawn picture, as fractions: a tap at x 150 on
						// a rect from 100 to 300 gives 0.25.
						RectF rect = getDisplayRect();
						if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
							mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
									(e.getY() - rect.top) / rect.height());
							return true;
						}
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// smallest -> middle -> largest -> smallest
						float scale = getScale();
						// A scale of 1.5 goes to 2, a scale of 2.5 goes to 3, and a scale of 3 or
						// more goes back to 1; the new zoom is set absolutely around the tap
						// point, not multiplied.
						float next = scale < MID_SCALE ? MID_SCALE : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
						setScale(next, e.getX(), e.getY());
						return true;
					}
				});
		// If the view is not laid out yet, updateBaseMatrix returns early, and the first
		// onGlobalLayout with a different size builds the matrix.
		updateBaseMatrix();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}

	/** 1 shows the whole picture, as it was first shown. */
	public void setScale(float scale) {
		// Zooms around the view centre; because mSuppMatrix is set rather than multiplied, any
		// earlier pan is dropped and checkMatrixBounds then re-centres or aligns the picture.
		setScale(scale, mImageView.getWidth() / 2f, mImageView.getHeight() / 2f);
	}

	private void setScale(float scale, float focusX, float focusY) {
		cancelFling();
		mSuppMatrix.setScale(scale, scale, focusX, focusY);
		applyMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Read from mSuppMatrix alone, so the value is relative to the fitted picture; it equals
		// the zoom because only uniform scales and translations are applied.
		return mValues[Matrix.MSCALE_X];
	}

	@Override
	public void onGlobalLayout() {
		// the picture is fitted again whenever the view's size changes
		if (mImageView.getWidth() != mViewWidth || mImageView.getHeight() != mViewHeight) {
			updateBaseMatrix();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// With no drawable the event is not consumed, so the view's own handling and its parent
		// get it.
		if (mImageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// the picture takes the touch first; onDrag hands it back at an edge
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			// A new finger stops a running fling, so the picture stays under it.
			cancelFling();
		}
		mScaleDragDetector.onTouchEvent(ev);
		mTapDetector.onTouchEvent(ev);
		// Once a drawable is set, every event is consumed, so this view receives the rest of the
		// gesture.
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// Movement during a pinch is ignored here; only onScale changes the matrix then.
		if (mScaleDragDetector.isScaling()) {
			return;
		}
		mSuppMatrix.postTranslate(dx, dy);
		applyMatrix();
		ViewParent parent = mImageView.getParent();
		// applyMatrix has just updated mScrollEdge. The parent may intercept again when the
		// picture is no wider than the view, or when it is dragged at least 1 px right with its
		// left edge showing, or 1 px left with its right edge showing; at EDGE_LEFT with dx 5, the
		// pager can take the swipe to the previous page.
		if (parent != null && (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
				|| (mScrollEdge == EDGE_RIGHT && dx <= -1f))) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		cancelFling();
		mFling = new FlingRunnable(mImageView.getContext());
		// The scroller works in offsets, meaning how far the view's left edge lies into the
		// picture; a finger moving right lowers that offset, hence the negated velocity.
		mFling.fling((int) -velocityX, (int) -velocityY);
		// The first frame runs through post on the UI thread, and run then schedules itself for
		// each following animation frame.
		mImageView.post(mFling);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		// Clamp: at scale 2.5 a factor of 1.5 would give 3.75, so the factor becomes 3 / 2.5 = 1.2
		// and the zoom lands exactly on MAX_SCALE.
		float scale = getScale() * scaleFactor;
		if (scale < MIN_SCALE) {
			scaleFactor = MIN_SCALE / getScale();
		} else if (scale > MAX_SCALE) {
			scaleFactor = MAX_SCALE / getScale();
		}
		mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * forceFinished makes a queued run return at once, and the runnable is dropped.
	 */
	private void cancelFling() {
		if (mFling != null) {
			mFling.cancel();
			mFling = null;
		}
	}

	/** The picture fitted into the view, centred, as FIT_CENTER shows it; zoom is reset. */
	private void updateBaseMatrix() {
		// The size is stored even when the method returns early, so a later layout pass rebuilds
		// only when the size differs.
		mViewWidth = mImageView.getWidth();
		mViewHeight = mImageView.getHeight();
		Drawable d = mImageView.getDrawable();
		float viewWidth = getImageViewWidth();
		float viewHeight = getImageViewHeight();
		// Zero or negative sizes, such as a drawable without an intrinsic size or a view not yet
		// laid out, leave the matrices untouched.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// CENTER scales uniformly to fit and centres: a 2000x1000 picture in a 1000x1000 area gets
		// scale 0.5 and is moved down 250.
		mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		// The zoom is cleared so the new fit starts at scale 1.
		mSuppMatrix.reset();
		applyMatrix();
	}

	private void applyMatrix() {
		// Bounds are corrected in mSuppMatrix before the draw matrix is built, so no frame is
		// drawn out of bounds.
		checkMatrixBounds();
		mImageView.setImageMatrix(getDrawMatrix());
	}

	private Matrix getDrawMatrix() {
		// Base first, then supp, so the zoom and pan act in view coordinates after fitting.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the drawable's bounds to the place where they are drawn in the padded content area.
		getDrawMatrix().mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/**
	 * Keeps the picture on screen: centred along a side where it is smaller than the view, else
	 * with no gap at the edges. Notes which side edges it touches.
	 */
	private void checkMatrixBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float viewWidth = getImageViewWidth();
		float viewHeight = getImageViewHeight();
		float deltaX = 0, deltaY = 0;
		// A picture shorter than the view is centred; a taller one is moved up or down to close a
		// gap. With a view 800 tall and a picture 1000 tall whose top is at 50, deltaY is -50.
		if (rect.height() <= viewHeight) {
			deltaY = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}
		// Same rules horizontally; the branch taken also sets the edge state for onDrag, and a
		// picture equal to or narrower than the view counts as touching both edges.
		if (rect.width() <= viewWidth) {
			deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (rect.left >= 0) {
			deltaX = -rect.left;
			mScrollEdge = EDGE_LEFT;
		} else if (rect.right <= viewWidth) {
			deltaX = viewWidth - rect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}
		// The correction is added after the user's change, so the picture snaps back instead of
		// drifting out.
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	private int getImageViewWidth() {
		// This is the content size inside the padding; it is zero or negative before layout, and
		// updateBaseMatrix treats that as not ready.
		return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
	}

	private int getImageViewHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
	}

	/** Moves the zoomed picture on after a fling, frame by frame. */
	private class FlingRunnable implements Runnable {
		private final OverScroller mScroller;
		private int mCurrentX, mCurrentY;

		FlingRunnable(Context context) {
			mScroller = new OverScroller(context);
		}

		void fling(int velocityX, int velocityY) {
			RectF rect = getDisplayRect();
			if (rect == null) {
				return;
			}
			// Start offset: a rect.left of -200 gives 200.
			int startX = Math.round(-rect.left);
			int startY = Math.round(-rect.top);
			int viewWidth = getImageViewWidth();
			int viewHeight = getImageViewHeight();
			// Along a side where the picture fits, min and max equal the start, so the fling does
			// not move the picture that way; where it overflows, the range runs from 0 to the
			// overflow, so a picture 1500 wide in a 1000 view allows offsets 0 to 500.
			int minX = startX, maxX = startX, minY = startY, maxY = startY;
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			}
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			}
			mCurrentX = startX;
			mCurrentY = startY;
			if (startX != maxX || startY != maxY) {
				mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}

		void cancel() {
			mScroller.forceFinished(true);
		}

		@Override
		public void run() {
			// Stops once the scroller is finished or cancelled; otherwise it advances the scroller
			// to this frame.
			if (mScroller.isFinished() || !mScroller.computeScrollOffset()) {
				return;
			}
			int newX = mScroller.getCurrX();
			int newY = mScroller.getCurrY();
			// The picture moves opposite to the offset change: an offset going from 200 to 260
			// shifts the picture 60 px left.
			mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
			applyMatrix();
			mCurrentX = newX;
			mCurrentY = newY;
			// Schedules the next frame; applyMatrix has already kept the picture within bounds.
			mImageView.postOnAnimation(this);
		}
	}

	/**
	 * Pinch through ScaleGestureDetector; drags of the active pointer past the touch slop; a fling
	 * when the drag ends fast enough.
	 */
	private static class ScaleDragDetector implements GestureDetector,
			ScaleGestureDetector.OnScaleGestureListener {
		private static final int INVALID_POINTER_ID = -1;

		private final ScaleGestureDetector mScaleDetector;
		private final float mTouchSlop;
		private final float mMinimumVelocity;
		private OnGestureListener mListener;
		private VelocityTracker mVelocityTracker;
		private boolean mIsDragging;
		private float mLastX, mLastY;
		private int mActivePointerId = INVALID_POINTER_ID;

		ScaleDragDetector(Context context) {
			// Slop in pixels and the minimum fling speed in pixels per second, both scaled for the
			// screen density.
			ViewConfiguration configuration = ViewConfiguration.get(context);
			mTouchSlop = configuration.getScaledTouchSlop();
			mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
			mScaleDetector = new ScaleGestureDetector(context, this);
		}

		@Override
		public void setOnGestureListener(OnGestureListener listener) {
			mListener = listener;
		}

		@Override
		public boolean isScaling() {
			return mScaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The scale detector sees each event first, so isScaling is current when onDrag is
			// called below.
			mScaleDetector.onTouchEvent(ev);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The first finger becomes the tracked pointer, and the drag state is reset for
				// each gesture.
				mActivePointerId = ev.getPointerId(0);
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(ev);
				mLastX = ev.getX();
				mLastY = ev.getY();
				mIsDragging = false;
				break;
			case MotionEvent.ACTION_MOVE: {
				// Only the active pointer is tracked; its index can change between events, so it
				// is looked up each time.
				int index = ev.findPointerIndex(mActivePointerId);
				if (index < 0 || mVelocityTracker == null) {
					break;
				}
				float x = ev.getX(index);
				float y = ev.getY(index);
				float dx = x - mLastX;
				float dy = y - mLastY;
				if (!mIsDragging) {
					// Until the slop is passed, mLastX and mLastY stay at the down point, so the
					// first drag carries the whole distance from there; later moves send only the
					// step since the previous event.
					mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
				}
				if (mIsDragging) {
					mListener.onDrag(dx, dy);
					mLastX = x;
					mLastY = y;
					mVelocityTracker.addMovement(ev);
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// the active finger left: follow another one
				int index = ev.getActionIndex();
				if (ev.getPointerId(index) == mActivePointerId) {
					// Switches to the pointer at index 1 if the leaving one was at index 0,
					// otherwise to index 0, and restarts the deltas from its position.
					int newIndex = index == 0 ? 1 : 0;
					mActivePointerId = ev.getPointerId(newIndex);
					mLastX = ev.getX(newIndex);
					mLastY = ev.getY(newIndex);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				if (mIsDragging && mVelocityTracker != null) {
					mVelocityTracker.addMovement(ev);
					// A unit of 1000 gives pixels per second, the same unit as mMinimumVelocity.
					mVelocityTracker.computeCurrentVelocity(1000);
					float vx = mVelocityTracker.getXVelocity();
					float vy = mVelocityTracker.getYVelocity();
					// The speed on either axis alone can reach the minimum to start a fling.
					if (Math.max(Math.abs(vx), Math.abs(vy)) >= mMinimumVelocity) {
						mListener.onFling(mLastX, mLastY, vx, vy);
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// Both up and cancel end the gesture and release the tracker; the next down
				// obtains a new one.
				mActivePointerId = INVALID_POINTER_ID;
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			// NaN or infinite factors would corrupt the matrix, so they are skipped.
			if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
				return false;
			}
			mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on to call onScale for this gesture.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}
}
