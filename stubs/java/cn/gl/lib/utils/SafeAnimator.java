package cn.gl.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Stand-in for cn.gl.lib.utils.SafeAnimator (served nowhere): plays a view animation resource
 * and leaves the view GONE (after) or VISIBLE (before); a null context or view is ignored.
 */
public class SafeAnimator {

	public interface onAnimationEndListener {
		void onAnimationEnd();
	}

	private final Context context;

	public SafeAnimator(Context context) {
		this.context = context;
	}

	public void startGoneAnimator(View v, int animRes) {
		startGoneAnimator(v, animRes, null);
	}

	public void startGoneAnimator(final View v, int animRes, final onAnimationEndListener l) {
		if (context == null || v == null) {
			return;
		}
		Animation anim = AnimationUtils.loadAnimation(context, animRes);
		v.startAnimation(anim);
		// The end state is set on a timer, not from the animation's own callback, which never
		// comes for a view that isn't drawn.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				v.clearAnimation();
				v.setVisibility(View.GONE);
				if (l != null) {
					l.onAnimationEnd();
				}
			}
		}, anim.getStartOffset() + anim.getDuration());
	}

	public void startVisibleAnimator(View v, int animRes) {
		if (context == null || v == null) {
			return;
		}
		v.setVisibility(View.VISIBLE);
		v.startAnimation(AnimationUtils.loadAnimation(context, animRes));
	}
}
