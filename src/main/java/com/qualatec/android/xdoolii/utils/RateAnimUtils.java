/*
 * Animates a RatingBar from 0, or from rateStep, up to rate over a set time with linear timing.
 * Each frame changes the animated rating into bar progress. Below API 11 the rating is set at once
 * with no animation.
 */
package com.qualatec.android.xdoolii.utils;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.LinearInterpolator;
import android.widget.RatingBar;

public class RateAnimUtils {
	
	protected static final String TAG = RateAnimUtils.class.getSimpleName();

	public void startRateBarAnim(RatingBar ratingBar, float rate, int rateStep){
		// Starts from 0 and runs for 1000 ms.
		startRateBarAnim(ratingBar, rate, rateStep, false, 1000L);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startRateBarAnim(final RatingBar ratingBar, float rate, final int rateStep,
			final boolean isUplift, final long ms) {
		if(Build.VERSION.SDK_INT >= 11){   // api 11 以上执行平滑滚动动画
			ValueAnimator valueAnimator = new ValueAnimator();
			if(isUplift)
				valueAnimator.setFloatValues(rateStep, rate);
			else
				valueAnimator.setFloatValues(0, rate);
			
			valueAnimator.setInterpolator(new LinearInterpolator());
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float fromProgress = (Float) animation.getAnimatedValue();
					int progress = 0;
					// With rateStep 50 and an animated value of 2.7, 2.7 * 100 / 50 = 5.4; adding
					// 0.5 truncates to 5, while the uplift branch's -0.5 gives 4.
					if(isUplift)
						progress = (int) (fromProgress * 100 / rateStep - 0.5f);
					else
						progress = (int) (fromProgress * 100 / rateStep + 0.5f);
					ratingBar.setProgress(progress);
				}
			});
			valueAnimator.setDuration(ms);
			valueAnimator.start();
		}else{
			ratingBar.setRating(rate);
		}
	}
}
