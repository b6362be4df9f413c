/*
 * Edits the user's signature text held in the shared user data. initViews attaches a
 * ContentTextWatcher tied to a counter view and the signature_max_len value, then pre-fills the
 * field with the current signature. The confirm click sends the text through an
 * UpdateOperatorRequest only when it differs from the stored signature. On success the stored
 * signature is updated and RESULT_OK is set, so MyProfileActivity refreshes its preview.
 */
package com.qualatec.android.xdoolii.ui.navicenter.editprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

public class ModifySignActivity extends ParentActivity {
	private EditText			signContentEt;

	/**
	 * Starts this signature editor for a result, so the caller redraws its signature preview only
	 * when RESULT_OK comes back.
	 */
	public static void startMyProfile(Activity context) {
		final Intent intent = new Intent(context, ModifySignActivity.class);
		// request code 5 is handled in MyProfileActivity.onActivityResult
		context.startActivityForResult(intent, Const.REQUST_CODE_SIGNATURE);
	}

	/** *************************** life cycle *************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_signature);

		initViews();
	}

	/** *************************** init&update *************************** */

	@Override
	protected void initViews() {
		super.initViews();

		TextView maxInputNum = (TextView) findViewById(R.id.pc_modify_sign_num);
		signContentEt = (EditText) findViewById(R.id.pc_modify_sign_content);
		// The watcher is attached before the setText below, so the pre-filled signature also
		// passes through it and the counter starts from the existing text.
		signContentEt.addTextChangedListener(new ContentTextWatcher(this, signContentEt, maxInputNum, getResources().getInteger(R.integer.signature_max_len)));
	
		String signature = MainApp.getInstance().getGlobalData().getUserData().getSTE();
		if(!TextUtils.isEmpty(signature)){
			signContentEt.setText(signature);
		}
	}

	/** *************************** listener *************************** */

	public void onModifySignatureConfirmClick(View v){
		if(requestPreCheck()){
			// Null or empty input becomes "", so the request and the stored value never carry
			// null, and sending "" clears a signature that was set.
			final String newSign;
			if(TextUtils.isEmpty(Utils.getEditTextString(signContentEt))){
				newSign = "";
			}else{
				newSign = Utils.getEditTextString(signContentEt);
			}

			RequestTask modifySignRequestTask = new RequestTask(new UpdateOperatorRequest(this, UpdateOperatorRequest.ProfileUpdate.PROFILE_UPDATE_SIGNATURE, newSign), this);
			modifySignRequestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
				
				@Override
				public void onPostExecute(Integer result, ExtendsRequest request) {
					// 1 means the request succeeded
					if(1 == result){
						// Stores newSign, the exact value that was sent, rather than reading the
						// field again.
						MainApp.getInstance().getGlobalData().getUserData().setSTE(newSign);
						setResult(RESULT_OK);
						finishWithAnim();
					}

					toastShort(request.getRetMsg());
				}
			});
			modifySignRequestTask.execute();
		}
	}
	
	/** *************************** data *************************** */

	@Override
	protected  boolean requestPreCheck(){
		// Both sides become "" when null or empty, so null and "" count as equal. A null stored
		// value with an empty field gives "".equals(""), and the request is refused with the
		// not-changed toast; a stored "hi" against an empty field differs and passes.
		boolean  validate = true;

		String cacheSign = "";
		if(TextUtils.isEmpty(MainApp.getInstance().getGlobalData().getUserData().getSTE())){
			cacheSign = "";
		}else{
			cacheSign = MainApp.getInstance().getGlobalData().getUserData().getSTE();
		}

		String newSign = "";
		if(TextUtils.isEmpty(Utils.getEditTextString(signContentEt))){
			newSign = "";
		}else{
			newSign = Utils.getEditTextString(signContentEt);
		}

		if(cacheSign.equals(newSign)){
			validate = false;
			Utils.toastShort(R.string.str_pc_my_profile_sign_not_chg, this);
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
