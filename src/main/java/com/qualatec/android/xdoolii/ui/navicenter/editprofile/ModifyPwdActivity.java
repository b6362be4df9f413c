/*
 * Changes the account password from three fields: old, new and confirm. requestPreCheck validates
 * them locally, then an UpdateOperatorRequest carrying the old and new passwords goes out through
 * RequestTask. On success the new password is saved through SharedPref and the screen closes; on
 * result 63 or 32 focus returns to the old-password field. The activity is started without a
 * request code, so MyProfileActivity gets no result back from it.
 */
package com.qualatec.android.xdoolii.ui.navicenter.editprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.UpdateOperatorRequest;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

public class ModifyPwdActivity extends ParentActivity {

	private EditText oldPwdEt;
	private EditText newPwdEt;
	private EditText confirmPwdEt;

	/**
	 * Uses startActivity, not startActivityForResult, so nothing is delivered to the caller's
	 * onActivityResult.
	 */
	public static void startModifyPwd(Activity context) {
		final Intent intent = new Intent(context, ModifyPwdActivity.class);
		context.startActivity(intent);
	}

	/** *************************** life cycle *************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);

		initViews();
	}

	/** *************************** init&update *************************** */

	@Override
	protected void initViews() {
		super.initViews();
		oldPwdEt = (EditText) findViewById(R.id.pc_modify_pwd_content_old);
		newPwdEt = (EditText) findViewById(R.id.pc_modify_pwd_content_new);
		confirmPwdEt = (EditText) findViewById(R.id.pc_modify_pwd_content_confirem);
	}

	/** *************************** listener&request *************************** */

	public void onModifyPwdConfirmClick(View view) {
		if (requestPreCheck()) {
			// Old and new passwords are read from the fields at click time and passed in that
			// order.
			RequestTask modifyPwdRequestTask = new RequestTask(new UpdateOperatorRequest(
					this, UpdateOperatorRequest.ProfileUpdate.PROFILE_UPDATE_PASSWORD, Utils
							.getEditTextString(oldPwdEt), Utils.getEditTextString(newPwdEt)),
					this);

			modifyPwdRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
				@Override
				public void onPostExecute(Integer result, ExtendsRequest request) {
					// 1 means success; 63 and 32 are errors on the old password input
					if (1 == result) {
						// The new password is read from the field again at callback time and
						// stored via SharedPref, so later reads of the saved password return the
						// changed one.
						SharedPref.setPrefPwd(ModifyPwdActivity.this, Utils.getEditTextString(newPwdEt));
						finishWithAnim();
					} else if (63 == result
							|| 32 == result) {
						oldPwdEt.requestFocus();
					}

					// The server's message is toasted for every outcome, including success and the
					// old-password errors.
					toastShort(request.getRetMsg());
				}
			});
			modifyPwdRequestTask.execute();
		}
	}

	/** *************************** data *************************** */

	@Override
	protected boolean requestPreCheck() {
		// Starts false, and only the innermost branch, reached when every check passes, sets it
		// true. Each failure focuses the offending field and shows one toast, so the user sees
		// only the first problem.
		boolean validate = false;

		String oldPwd = Utils.getEditTextString(oldPwdEt);
		if (oldPwd == null) {
			oldPwdEt.requestFocus();
			toastShort(R.string.str_pc_my_profile_hint_pwd_old);
		} else {
			String newPwd = Utils.getEditTextString(newPwdEt);
			if (newPwd == null) {
				newPwdEt.requestFocus();
				toastShort(R.string.str_pc_my_profile_hint_pwd_new);
			} else {
				// The checks run in this order: old present, new present, old length, confirm
				// present, new length, match. If pwd_min_len were 6, an old password "abc" would
				// fail on length before the confirm field is even read.
				int pwdMinLen = getResources().getInteger(R.integer.pwd_min_len);
				if (oldPwd.length() < pwdMinLen) {
					oldPwdEt.requestFocus();
					toastShort(getString(R.string.str_toast_pwd_invalid_len,
							pwdMinLen));
				} else {
					String confirmPwd = Utils.getEditTextString(confirmPwdEt);
					if (confirmPwd == null) {
						confirmPwdEt.requestFocus();
						toastShort(R.string.str_pc_my_profile_hint_pwd_confirm);
					} else {
						if (newPwd.length() < pwdMinLen) {
							newPwdEt.requestFocus();
							toastShort(getString(R.string.str_toast_pwd_invalid_len,
									pwdMinLen));
						} else {
							if (!newPwd.equals(confirmPwd)) {
								// On a mismatch only the confirm field is cleared and refocused;
								// the new password is kept for the retry.
								confirmPwdEt.setText("");
								confirmPwdEt.requestFocus();
								toastShort(R.string.str_pc_my_profile_hint_pwd_dismatch);
							} else {
								validate = true;
							}
						}
					}
				}
			}
		}
		return validate;
	}

	/** *************************** extends *************************** */

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is examined, and every event is still passed to super.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
				v.clearFocus();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
