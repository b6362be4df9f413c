/*
 * Composes and sends a text message to receivers picked on separate selection screens. Either
 * static starter opens the screen for a result, and the transfer starter also pre-fills the body
 * and finishes the calling screen. The receiver choice lives in the shared DepartMember selection:
 * the select and delete screens edit it, onActivityResult copies its names and ids into local
 * fields and repaints the receiver line, and onDestroy clears it. Sending checks the network, the
 * receiver ids and the body, then runs a SendMobileMessage request whose completion either sets an
 * OK result or sends a broadcast, depending on how the screen was opened.
 */
package com.qualatec.android.xdoolii.ui.navicenter.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.SendMobileMessage;
import com.qualatec.android.xdoolii.ui.common.ContentTextWatcher;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverDeleteActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

public class SmsCreateNewActivity extends ParentActivity {
	private static final String TAG = "SmsCreateNewActivity";
	private static final String BUNDLE_SMS_CREATE_TYPE = "sms_create_type";
	private static final String BUNDLE_SMS_TRANSFER_CONTENT = "sms_transfer_content";
	/**
	 * These are the values of the create-type extra; SMS_CREATE_NEW is also the default when the
	 * extra is absent, and the type decides how a finished send is reported.
	 */
	private static final int SMS_CREATE_NEW = 1;
	private static final int SMS_TRANSFER = 2;
	
	public static void startSmsCreateNew(Activity activity) {
		Intent intent = new Intent(activity, SmsCreateNewActivity.class);
		intent.putExtra(BUNDLE_SMS_CREATE_TYPE, SMS_CREATE_NEW);
		activity.startActivityForResult(intent, Const.REQUST_CODE_SMS_NEW);
	}

	/**
	 * Opens the screen with the given text as the body and then finishes the caller, so this path
	 * reports completion by broadcast instead of by a result.
	 */
	public static void startSmsCreateNewTransfer(Activity activity, String sendContent) {
		Intent intent = new Intent(activity, SmsCreateNewActivity.class);
		intent.putExtra(BUNDLE_SMS_CREATE_TYPE, SMS_TRANSFER);
		intent.putExtra(BUNDLE_SMS_TRANSFER_CONTENT, sendContent);
		activity.startActivityForResult(intent, Const.REQUST_CODE_SMS_NEW);
		activity.finish();
	}
	
	/**
	 * The names are shown and the ids are sent; both stay null while nothing is chosen, and a null
	 * receiverIds blocks sending.
	 */
	private String receiverNames = null;
	private String receiverIds = null;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared selection so the next screen that uses DepartMember starts with no
		// receivers.
		DepartMember.getInstance().clearReceiverSelection();
		Utils.logh(TAG, "onDestroy: " + DepartMember.getInstance().getSelectNum());
	}
	
	private int createType;
	

	/**
	 * Shows the names in the highlight colour, or the hint text in the hint colour when the names
	 * are null or only whitespace.
	 */
	private void refreshReceiverRegion() {
		String strName = (receiverNames == null) ? "" : receiverNames.trim();
		if (strName.length() > 0) {
			receiverRegionTv.setText(strName);
			receiverRegionTv.setTextColor(getResources().getColor(R.color.color_hl_content));
		} else {
			receiverRegionTv.setText(R.string.str_transact_receiver_hint);
			receiverRegionTv.setTextColor(getResources().getColor(R.color.color_hint_content));
		}
	}
	
	private TextView hintNumTv;
	private TextView receiverRegionTv;
	
	private EditText sendSmsEt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_create_new);
		initViews();
		
		// A missing extra falls back to SMS_CREATE_NEW; the transfer content is null unless the
		// transfer starter was used.
		createType = getIntent().getIntExtra(BUNDLE_SMS_CREATE_TYPE, SMS_CREATE_NEW);
		String transferSendContent = getIntent().getStringExtra(BUNDLE_SMS_TRANSFER_CONTENT);
		
		if (!isInvalideId(createType)) {
			
			if (transferSendContent != null) {
				sendSmsEt.setText(transferSendContent);
			}
			
			Utils.logh(TAG, "  createType: " + createType + " content: " + transferSendContent);
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		hintNumTv = (TextView) findViewById(R.id.sms_create_new_num_hint);
		Utils.setGone(hintNumTv);

		receiverRegionTv = (TextView) findViewById(R.id.sms_create_new_receiver_region);
		hintNumTv = (TextView) findViewById(R.id.sms_create_new_num_hint);
		Utils.setGone(hintNumTv);
		
		sendSmsEt = (EditText) findViewById(R.id.sms_create_new_send_content);
		sendSmsEt.requestFocus();
		sendSmsEt.addTextChangedListener(new ContentTextWatcher(this, sendSmsEt, hintNumTv, 
				getResources().getInteger(R.integer.sms_hint_len), getResources().getInteger(R.integer.sms_max_len)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.logh(TAG, " ::: requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + data);
		switch (requestCode) {
		case Const.REQUST_CODE_SELECT_PERSON:
			if (Activity.RESULT_OK == resultCode && data != null) {
				// The select screen reports its count in select_num; zero resets both fields,
				// otherwise the names and ids are read back from the shared selection.
				int selectNum = data.getIntExtra("select_num", 0);
				if (selectNum == 0) {
					receiverNames = null;
					receiverIds = null;
				} else {
					receiverNames = DepartMember.getInstance().getReceiverSelectNames();
					receiverIds = DepartMember.getInstance().getReceiverSelectIds();
				}
				
				refreshReceiverRegion();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// restore the selection that was confirmed before, if any
				if (receiverIds != null) {
					// Makes the shared selection match receiverIds again, so the select and delete
					// screens see the same receivers that are shown here.
					DepartMember.getInstance().resetReceiverSelection(receiverIds);
				} else {
					DepartMember.getInstance().clearReceiverSelection();
				}
			}
			break;
		case Const.REQUST_CODE_DELETE_PERSON: 
			if (Activity.RESULT_OK == resultCode) {
				// The count comes from the shared selection, not from the intent, so this branch
				// does not read data, which may be null.
				int selectNum = DepartMember.getInstance().getSelectNum();
				if (selectNum == 0) {
					receiverNames = null;
					receiverIds = null;
				} else {
					receiverNames = DepartMember.getInstance().getReceiverSelectNames();
					receiverIds = DepartMember.getInstance().getReceiverSelectIds();
				}

				refreshReceiverRegion();
				Utils.logh(TAG, "selectNum: " + selectNum);
			}
			break;
		default:
			break;
		}
		
		// The parent still sees every result, after the local state has been updated.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onSmsCreateNewSendClick(View view) {
		// The checks run in order (network, receivers, body); the first one that fails shows a
		// toast, focuses the related field where there is one, and stops.
		if (!Utils.isConnected()) {
			Utils.toastShort(R.string.str_toast_network_disconnect, this);
			return;
		}
		
		if (null == receiverIds ) {
			receiverRegionTv.requestFocus();
			Toast.makeText(SmsCreateNewActivity.this, R.string.str_send_sms_receiver,
					Toast.LENGTH_SHORT).show();
			return;
		}
		String smsContent = Utils.getEditTextString(sendSmsEt);

		// A null body from the helper stops the send.
		if (null == smsContent) {
			sendSmsEt.requestFocus();
			Toast.makeText(SmsCreateNewActivity.this, R.string.str_send_sms_content,
					Toast.LENGTH_SHORT).show();
			return;
		}

		SendMobileMessage sendMobileMessage = new SendMobileMessage(this,
				receiverIds, smsContent);
		
		RequestTask requestTask = new RequestTask(sendMobileMessage, this);
		requestTask.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {
			
			@Override
			public void onPostExecute(Integer result, ExtendsRequest request) {
				// This runs once the request finishes, whatever the result code; a new message
				// sets RESULT_OK for the opener, while a transfer sends the transfer action as a
				// broadcast because its caller has already finished.
				if (createType == SMS_CREATE_NEW) {
					setResult(Activity.RESULT_OK);
				} else {
					Intent intent = new Intent("tuanduibao.action.receiver.SMS_TRANSFER_RECEIVER");
					SmsCreateNewActivity.this.sendBroadcast(intent);
				}
				
				finishWithAnim();
				// The server's message is toasted after the finishing animation has been started.
				toastShort(request.getRetMsg());
			}
		});
		requestTask.execute();
	}
	
	public void onSmsCreateNewReceiverAddClick(View view) {
		// Unlike the region click, this always opens selection, even when receivers are already
		// chosen.
		ReceiverSelectActivity.startReceiverSelect(this, 3);
	}
	
	public void onSmsCreateNewReceiverRegionClick(View view) {
		Utils.logh(TAG, "onSmsCreateNewReceiverRegionClick");
		// Non-blank names lead to the delete screen; null or blank names lead to selection.
		String strName = (receiverNames == null) ? "" : receiverNames.trim();
		if (strName.length() > 0) {
			Utils.logh(TAG, "onReceiverRegionClick delete ---");
			ReceiverDeleteActivity.startReceiverDelete(this);
		} else {
			Utils.logh(TAG, "onSmsCreateNewReceiverAddClick add +++");
			ReceiverSelectActivity.startReceiverSelect(this, 3);
		}		
	}
	
	public void onSmsSignClick(View view) {
		Utils.logh(TAG, "onSmsSignClick");
		// Uses the same branching as the receiver region click.
		String strName = (receiverNames == null) ? "" : receiverNames.trim();
		if (strName.length() > 0) {
			Utils.logh(TAG, " delete ---");
			ReceiverDeleteActivity.startReceiverDelete(this);
		} else {
			Utils.logh(TAG, " add +++");
			ReceiverSelectActivity.startReceiverSelect(this, 3);
		}
	}
}
