/*
 * Lets the user replace the phone number held in the app-wide user data. onCreate binds the input
 * and current-phone views, then fills the current-phone label. The confirm click runs
 * requestPreCheck, sends an UpdateOperatorRequest through a RequestTask, and on success writes the
 * new number into the shared user data and returns RESULT_OK, so the launching screen can redraw
 * its phone line. A touch outside the focused input hides the soft keyboard.
 */
package com.qualatec.android.xdoolii.ui.navicenter.editprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.UpdateOperatorRequest;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

public class AlterPhoneActivity extends ParentActivity {

	private EditText			newPhoneEdit;
	private TextView			currentPhone;

	/**
	 * Starts with a request code instead of a plain start, so the caller's onActivityResult learns
	 * of a successful change through RESULT_OK.
	 */
	public static void startAlterPhoneActivity(Activity activity){
		final Intent intent = new Intent(activity, AlterPhoneActivity.class);
		// request code 22 is handled in MyProfileActivity.onActivityResult
		activity.startActivityForResult(intent, Const.REQUST_CODE_ALTER_PHONE);
	}

	/** *************************** life cycle *************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_phone);

		// initViews must run first, because updateViewsInfo writes into currentPhone, which is
		// null until initViews binds it.
		initViews();
		updateViewsInfo();
	}

	/** *************************** init&update *************************** */

	@Override
	protected void initViews() {
		super.initViews();
		newPhoneEdit = (EditText) findViewById(R.id.activity_input_new_phone);
		currentPhone = (TextView) findViewById(R.id.activity_alter_phone_current_phone);
	}

	@Override
	protected void updateViewsInfo() {
		super.updateViewsInfo();
		// A null or empty stored phone shows the not-set text instead of the label plus number.
		if(TextUtils.isEmpty(MainApp.getInstance().getGlobalData().getUserData().getPhone())){
			currentPhone.setText(R.string.str_pc_my_profile_no_set_phone);
		}else{
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The span runs from index 0 to the phone's length, so the whole number and nothing
			// else is drawn gray; the label appended before it keeps the default color. For an
			// 11-digit number the span covers indices 0 to 11 of that string only.
			SpannableString phone = SpanAttr.setSpan(MainApp.getInstance().getGlobalData().getUserData().getPhone(), new SpanAttr(0, MainApp.getInstance().getGlobalData().getUserData().getPhone().length(),
					getResources().getColor(R.color.color_txt_gray)));
			ssb.append(getString(R.string.str_pc_my_profile_current_phone));
			ssb.append(phone);
			currentPhone.setText(ssb);
		}
	}

	/** *************************** listener&request *************************** */

	public void onAlterPhoneConfirmClick(View view) {
		if (requestPreCheck()) {
			RequestTask alterPhoneRequestTask = new RequestTask(
					new UpdateOperatorRequest(this, UpdateOperatorRequest.ProfileUpdate.PROFILE_UPDATE_PHONE,
							Utils.getEditTextString(newPhoneEdit)), this);
			alterPhoneRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

				@Override
				public void onPostExecute(Integer result, ExtendsRequest request) {
					// 1 means the request succeeded
					if (1 == result) {
						// The number is read from the field again at callback time, so what gets
						// stored is whatever the field holds when the response arrives.
						MainApp.getInstance().getGlobalData().getUserData().setPhone(Utils.getEditTextString(newPhoneEdit));
						setResult(RESULT_OK);
						finishWithAnim();
					}

					// The server's message is toasted for every result, success or failure.
					toastShort(request.getRetMsg());
				}
			});
			alterPhoneRequestTask.execute();
		}
	}

	/** *************************** data *************************** */

	@Override
	protected  boolean requestPreCheck(){
		boolean  validate = true;
		// Only a null result from Utils.getEditTextString blocks the request; any non-null text is
		// sent whatever its format.
		if(Utils.getEditTextString(newPhoneEdit) == null){
			validate = false;
			Utils.toastShort(R.string.str_pc_my_profile_phone_no_empty, this);
		}
		return validate;
	}

	/** *************************** extends *************************** */

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is examined, and every event is still passed to super, so the touched
		// view receives it as usual.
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
