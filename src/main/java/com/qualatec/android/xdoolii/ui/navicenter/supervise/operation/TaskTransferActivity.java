/*
 * Transfers a task to another executor. The starter passes the task id, the current executor's
 * name and the title. Receivers are picked in ReceiverSelectActivity or removed in
 * ReceiverDeleteActivity. The selection lives in the shared DepartMember singleton;
 * onActivityResult copies its names and ids into receiverNames and receiverIds, and
 * refreshReceiverRegion shows them. onTransferTaskClick validates the input, sends
 * TransferTaskRequest on an AsyncTask and broadcasts an action on success.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.operation;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.request.request.task.TransferTaskRequest;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverDeleteActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.ReceiverSelectActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * 任务转交界面
 *
 */
public class TaskTransferActivity extends ParentActivity  {
	
	private static final String TAG="TaskTransferActivity";
	private static final String EVENT_TASK_ID="eventTaskId";
	private static final String EXCUTER_NAME="excuterName";
	private static final String TITLE="title";
	private EditText content;
	private TextView operatorTransfer,nowOperator,title;
	private String contentString;
	private int eventTaskId;
	private String excuterName;
	private String stringTitle;

	/**
	 * Null means no receiver is chosen; receiverIds is what the request sends.
	 */
	private String receiverNames = null;
	private String receiverIds = null;

	
	public static void startTaskTransferActivity(Activity activity,String oldexcuterName,String title,int taskEventId) {
		Intent taskDetailIntent = new Intent(activity, TaskTransferActivity.class);
		taskDetailIntent.putExtra(EVENT_TASK_ID, taskEventId);
		taskDetailIntent.putExtra(EXCUTER_NAME, oldexcuterName);
		taskDetailIntent.putExtra(TITLE, title);
		activity.startActivity(taskDetailIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_transfer);
		Intent Intent = getIntent();
		Bundle bundle = Intent.getExtras();
        eventTaskId = bundle.getInt(EVENT_TASK_ID);
        excuterName =bundle.getString(EXCUTER_NAME);
        stringTitle =bundle.getString(TITLE);
        operatorTransfer = (TextView) findViewById(R.id.operator_region_transfer);
		content = (EditText) findViewById(R.id.transfer_content_input);
		title = (TextView) findViewById(R.id.task_name_transfer);
		nowOperator=(TextView)findViewById(R.id.now_operator_transfer);
		// The current executor's name is shown here and is compared with the chosen receivers on
		// submit.
		nowOperator.setText(excuterName);
		title.setText(stringTitle);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// Only RESULT_OK and RESULT_CANCELED results go on to the request-code switch.
		if(RESULT_OK!=resultCode&&RESULT_CANCELED!=resultCode){
			return ;
		}
		switch(requestCode){
		case Const.REQUST_CODE_SELECT_PERSON:
			// On cancel or missing data, the shared selection is reset to the ids this screen last
			// accepted, so picks made in the abandoned selector do not stay in DepartMember.
			if ((RESULT_OK != resultCode)||(null == data)) {
				if(resultCode==RESULT_CANCELED&&receiverIds!=null){
					DepartMember.getInstance().resetReceiverSelection(receiverIds);
				}
				return;
			}
			// A select_num of 0 clears both fields; otherwise names and ids are read from the
			// singleton.
			int selectNum = data.getIntExtra("select_num", 0);
			if (selectNum == 0) {
				receiverNames = null;
				receiverIds = null;
			} else {
				receiverNames = DepartMember.getInstance().getReceiverSelectNames();
				receiverIds = DepartMember.getInstance().getReceiverSelectIds();		
			}
			refreshReceiverRegion();
			Utils.logh(TAG,"selectNum: "+ selectNum+" receiverNames: "+receiverNames);
			break;
		case Const.REQUST_CODE_DELETE_PERSON:
			if(RESULT_OK!=resultCode){
				return ;
			}
			// The delete screen returns its count through DepartMember, not through the Intent.
			int num=DepartMember.getInstance().getSelectNum();
		
			if(num==0){
				receiverNames = null;
				receiverIds = null;		
			}else{
				receiverNames = DepartMember.getInstance().getReceiverSelectNames();
				receiverIds = DepartMember.getInstance().getReceiverSelectIds();		
			}
			refreshReceiverRegion();
			
			Utils.logh(TAG,"selectNum: "+ num+" receiverNames: "+receiverNames);
			break;
		default:
			break;
		}		

	}
	
	private void refreshReceiverRegion() {
		// Null or blank names show the hint text in the hint colour; otherwise the names are shown
		// highlighted.
		String trim = (receiverNames == null ? "" : receiverNames.trim());
		
		if (trim.length() > 0) {
			operatorTransfer.setText(trim);
			operatorTransfer.setTextColor(getResources().getColor(R.color.color_hl_content));
		} else {
			operatorTransfer.setText(R.string.str_operator_hint);
			operatorTransfer.setTextColor(getResources().getColor(R.color.color_hint_content));		
		}
	}
	/**添加经办人**/
	public void addOperatorTransferClick(View v) {
		ReceiverSelectActivity.startReceiverSelectForMyAttention(this, 5, 1); 
	}	

	/**删除或添加经办人**/
	public void operatorSignTransferClick(View v) {
		// Resyncs DepartMember with the accepted ids before another selector opens. Non-empty
		// names open the delete screen; otherwise the select screen opens.
		if(receiverIds!=null){
			DepartMember.getInstance().resetReceiverSelection(receiverIds);	
		}
		Utils.logh(TAG,"onReceiverTxtClick");
		String trim = (receiverNames == null ? "" : receiverNames.trim());
		if (trim.length() > 0) {
			Utils.logh(TAG,"onReceiverRegionClick delete ---");
			ReceiverDeleteActivity.startReceiverDelete(this);	
		} else {
			Utils.logh(TAG,"onReceiverRegionClick add +++");
			ReceiverSelectActivity.startReceiverSelectForMyAttention(this, 5, 1); 	
		}	
	}
		
	public void operatorRegionTransferClick(View v) {
		// Same behaviour as operatorSignTransferClick.
		if(receiverIds!=null){
			DepartMember.getInstance().resetReceiverSelection(receiverIds);	
		}
		Utils.logh(TAG,"onReceiverSignClick");
		String trim = (receiverNames == null ? "" : receiverNames.trim());
		if (trim.length() > 0) {
			Utils.logh(TAG,"onReceiverRegionClick delete ---");
			ReceiverDeleteActivity.startReceiverDelete(this);	
		} else {
			Utils.logh(TAG,"onReceiverRegionClick add +++");
			ReceiverSelectActivity.startReceiverSelectForMyAttention(this, 5, 1); 	
		}	
		
	}
	
	/**
	 * 提交任务转交
	 * */
	public void onTransferTaskClick(View view){
		// A null or empty receiverIds blocks submission.
		if("".equals(receiverIds) || receiverIds==null){
			toastShort("请选择转交的执行人");
		}
		else{
			contentString = content.getText().toString();
			// Whitespace-only reasons pass this check.
			if("".equals(contentString) || contentString==null){
				toastShort("请填写转交原因");
			}
			else if(excuterName.equals(operatorTransfer.getText().toString())){
				toastShort("不能转交给当前执行人");
			}
			else{
				final TransferTaskRequest request = new TransferTaskRequest(TaskTransferActivity.this,eventTaskId,contentString,receiverIds);
				new AsyncTask<Object,Object,Integer>(){
					@Override
					protected Integer doInBackground(Object... params) {
						return request.connectUrl();
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						Utils.logh(TAG, String.valueOf(result));
						if (1 == result.intValue()) {
							toastShort(request.getRetMsg());
							finishWithAnim();

							// Broadcasts after a successful transfer so that receivers registered
							// for this action can react.
							sendBroadcast(new Intent("tuanduibao.action.receiver.TRANSFER_TASK"));
						} else {
							toastShort(request.getRetMsg());
						}
					}
					
				}.execute((Object)null,(Object)null,(Object)null);
			}
		}
	}

	 @Override
	 public void onBackButtonClick(View v){
	    	super.onBackButtonClick(v);
	    }
}
