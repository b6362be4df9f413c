package com.qualatec.android.xdoolii.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;

import java.lang.ref.WeakReference;

/**
 * 等待对话框。One modal "please wait" dialog for the whole process: show and dismiss are separate
 * getInstance calls, so the same instance comes back and dismiss finds the dialog that was shown.
 * The activity is held weakly; a null activity (a detached fragment's getActivity()) keeps the
 * current one.
 */
public class WaitDialog {

	private static WaitDialog instance = null;

	private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
	private Dialog mDialog;

	private WaitDialog() {
	}

	public static synchronized WaitDialog getInstance(Activity activity) {
		if (instance == null) {
			instance = new WaitDialog();
		}
		// Another activity: the dialog still open on the old one is closed first.
		if (activity != null && activity != instance.mActivity.get()) {
			instance.dismissWaitDialog();
			instance.mActivity = new WeakReference<Activity>(activity);
		}
		return instance;
	}

	public void showWaitDialog() {
		showWaitDialog(R.string.str_loading);
	}

	public void showWaitDialog(int msgResId) {
		Activity activity = mActivity.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (mDialog == null) {
			mDialog = new Dialog(activity, R.style.notitleDialog);
			mDialog.setContentView(R.layout.loading);
			// Blocks input until the caller dismisses it.
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
		}
		((TextView) mDialog.findViewById(R.id.loading_msg)).setText(msgResId);
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * No-op when nothing is shown; safe while the activity is finishing.
	 */
	public void dismissWaitDialog() {
		if (mDialog == null) {
			return;
		}
		try {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// the window is already gone with its activity
		}
		mDialog = null;
	}
}
