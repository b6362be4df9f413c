/*
 * Switches a screen area between a loading view, a message view with an optional retry button, and
 * neither. The constructor keeps both views, registers itself as the retry button's click handler
 * and starts with both hidden. The display methods then change visibility through Utils and set
 * the texts. A retry tap goes to the listener set through setOnRetryClickListener and is ignored
 * if none is set. Integer arguments are string resource ids resolved through the activity's
 * Resources.
 */
package com.qualatec.android.xdoolii.ui.common;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * 加载提示、出错提示
 *
 */
public class LoadingRetry implements View.OnClickListener {

	public LoadingRetry(Activity activity, View loading, View retry) {

		mRes = activity.getResources();

		mLoading = loading;

		View retryBtn = retry.findViewById(R.id.common_button_retry);
		retryBtn.setOnClickListener(this);

		mRetryMsg = (TextView) retry.findViewById(R.id.common_retry_message);
		mRetry = retry;
		displayNone();
	}

	private Resources mRes;
	private View mLoading;
	private TextView mRetryMsg;
	private View mRetry;
	private onRetryClickListener mListener = null;

	public interface onRetryClickListener {
		public void onRetryClick();
	}

	public void setOnRetryClickListener(onRetryClickListener l) {
		mListener = l;
	}

	/**
	 * Keeps the message text and background left by an earlier call.
	 */
	public void displayLoading() {
		Utils.setVisibleGone(mLoading, mRetry);
	}

	/**
	 * The message overloads always reset the background to white.
	 */
	public void displayLoading(String msg) {
		displayCustomBkgLoading(msg, R.color.color_white);
	}

	public void displayLoading(int id) {
		displayCustomBkgLoading(id, R.color.color_white);
	}

	public void displayCustomBkgLoading(int id, int resDiplayBkgColor) {
		((TextView) mLoading.findViewById(R.id.common_loading_msg)).setText(id);
		mLoading.setBackgroundResource(resDiplayBkgColor);
		Utils.setVisibleGone(mLoading, mRetry);
	}

	public void displayCustomBkgLoading(String msg, int resDiplayBkgColor) {
		((TextView) mLoading.findViewById(R.id.common_loading_msg)).setText(msg);
		mLoading.setBackgroundResource(resDiplayBkgColor);
		Utils.setVisibleGone(mLoading, mRetry);
	}

	public void displayMessage(String msg) {
		displayMessage(msg, false);
	}

	public void displayMessage(int id) {
		displayMessage(id, false);
	}

	public void displayMessage(String msg, boolean isRetry) {
		Utils.setVisibleGone(mRetry, mLoading);
		// Without retry the button is hidden. With retry it is shown and relabelled with the
		// refresh string, a label that later displayRetry calls keep.
		if (!isRetry) {
			Utils.setGone(mRetry.findViewById(R.id.common_button_retry));
		} else {
			Utils.setVisible(mRetry.findViewById(R.id.common_button_retry));
			((Button) mRetry.findViewById(R.id.common_button_retry)).setText(R.string.str_load_retry_btn_refresh);
		}
		mRetryMsg.setText(msg);
	}

	public void displayMessage(int id, boolean isRetry) {
		displayMessage(mRes.getString(id), isRetry);
	}

	public void displayRetry() {
		displayRetry(mRes.getString(R.string.str_load_retry_txt));
	}

	public void displayRetry(String msg) {
		// The retry button is shown; its label is left as the last displayMessage set it.
		Utils.setVisibleGone(mRetry, mLoading);
		Utils.setVisible(mRetry.findViewById(R.id.common_button_retry));
		mRetryMsg.setText(msg);
	}

	public void displayRetry(int id) {
		displayRetry(mRes.getString(id));
	}

	public void displayNone() {
		Utils.setGone(mRetry, mLoading);
	}

	/**
	 * Only the retry button is registered with this listener, so other ids fall through.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_button_retry:
			if (mListener != null) {
				mListener.onRetryClick();
			}
			break;
		default:
			break;
		}
	}
}
