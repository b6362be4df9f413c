/*
 * Shows a department's balance, monthly task and completion rate, and opens the distribute, notes
 * and two member-list screens from taps. onCreate wires the taps, hides the three text views in
 * initViews, then starts a DepartmentTaskRequest through a RequestTask. The post-execute callback
 * reveals the views and fills them through one of two display methods, chosen by whether a task is
 * set. The field departTadkRequestTask is shared state: requestPreCheck refuses a new fetch while
 * it holds an unfinished task, the callback clears it, and onDestroy cancels it. A successful
 * return from the distribute screen starts another fetch.
 */
package com.qualatec.android.xdoolii.ui.navicenter.distribute;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.GlobalData;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.RequestTask.OnPostExecuteListener;
import com.qualatec.android.xdoolii.request.data.DepartmentTaskData;
import com.qualatec.android.xdoolii.request.request.DepartmentTaskRequest;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.ui.attr.SpanAttr;
import com.qualatec.android.xdoolii.ui.navicenter.distribute.NoLogin.NoLoginMemberActivity;
import com.qualatec.android.xdoolii.ui.navicenter.distribute.NoRespect.NoRespectMemberActivity;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.TransactActivity;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

public class DistributeActivity extends ParentActivity implements OnClickListener {
	
	protected static final String TAG = "DistributeActivity";
	
	private TextView tvBalance;
	private TextView tvTask;
	private TextView tvRate;
	
	/**
	 * Starts this screen with the calling Activity as context; no extras are passed.
	 */
	public static void startDistribute(Activity context) {
		Intent intent = new Intent(context, DistributeActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distribute);
		// Registers this activity for exactly the four ids that the onClick switch handles.
		setOnClickListenerWrap(this, R.id.depart_distribute, 
				R.id.depart_distribute_notes, R.id.depart_long_time_no_respect_region, R.id.depart_long_time_no_login_region);
		initViews();
		// The fetch starts after initViews, so the figures stay hidden until a response arrives.
		executeRefreshTask();
	}
	
	@Override
	protected void initViews() {

		tvBalance = (TextView) findViewById(R.id.depart_distribute_balance);
		tvTask = (TextView) findViewById(R.id.depart_distribute_monthlytask);
		tvRate = (TextView) findViewById(R.id.depart_distribute_complete_rate);
		// Hidden until the first successful response; if every fetch fails they remain hidden.
		Utils.setGone(tvBalance, tvTask, tvRate);
	}
	
	@Override
	protected boolean requestPreCheck() {
		if (departTadkRequestTask == null || departTadkRequestTask.isTaskFinished(TAG)) {			
			return super.requestPreCheck();
		}
		return false;
	}
	
	/**
	 * Null while no request is outstanding; set in executeRefreshTask and cleared by the callback
	 * and by onDestroy.
	 */
	private RequestTask departTadkRequestTask;
	private void executeRefreshTask() {
		if (requestPreCheck()) {
			departTadkRequestTask = new RequestTask(new DepartmentTaskRequest(this));
			departTadkRequestTask.setOnPostExecuteListener(new OnPostExecuteListener() {
				
				@Override
				public void onPostExecute(Integer result, ExtendsRequest request) {
					// Only a result of 1 counts as success; any other value leaves the views
					// untouched.
					if (result == 1) {
						DepartmentTaskData depart = ((DepartmentTaskRequest)request).getDepartmentTaskData();
						Utils.setVisible(tvBalance, tvTask, tvRate);
						if (depart.isTaskSetup()) {
							displayTaskNum(depart);
						} else {
							displayTaskNumForNotSet(request.getRetMsg(), depart);
						}
					}
					// Cleared on every outcome so that the next requestPreCheck passes.
					departTadkRequestTask = null;
				}
			}).execute();
		}
	}
	
	/**
	 * Used when no monthly task is set: the balance line is filled as in displayTaskNum, the
	 * server's message follows the task label in red, and the rate line is hidden.
	 */
	private void displayTaskNumForNotSet(String retMsg, DepartmentTaskData depart) {
		GlobalData gdata = MainApp.getInstance().getGlobalData();
		tvBalance.setText(getString(R.string.str_trans_depart_balance, gdata.getUserData().getDNAME(), 
				depart.getDepartmentBalance(), gdata.getUserData().getUnit(this), gdata.getUserData().getCurrency(this)));
		// Formatting with two empty arguments leaves only the label, whose length is where the red
		// span starts; e.g. a 6-character label and a 4-character message give a span from 6 to
		// 10.
		StringBuilder sb = new StringBuilder(getString(R.string.str_trans_depart_monthly_task, "", ""));
		int start = sb.length();
		sb.append(retMsg);
		int end = sb.length();
		tvTask.setText(SpanAttr.setSpan(sb.toString(), new SpanAttr(start, end, Color.RED)));
		Utils.setGone(tvRate);
	}
	
	/**
	 * Fills all three lines; only the completion percentage is colored red, using the same
	 * label-length trick for the span start.
	 */
	private void displayTaskNum(DepartmentTaskData depart) {
		GlobalData gdata = MainApp.getInstance().getGlobalData();
		tvBalance.setText(getString(R.string.str_trans_depart_balance, gdata.getUserData().getDNAME(), 
				depart.getDepartmentBalance(), gdata.getUserData().getUnit(this), gdata.getUserData().getCurrency(this)));
		tvTask.setText(getString(R.string.str_trans_depart_monthly_task, depart.getTaskNum(), gdata.getUserData().getCurrency(this)));
		StringBuilder sb = new StringBuilder(getString(R.string.str_trans_depart_completeRate, "", ""));
		int start = sb.length();
		sb.append(depart.getCompletePercent());
		int end = sb.length();
		tvRate.setText(SpanAttr.setSpan(sb.toString(), new SpanAttr(start, end, Color.RED)));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.depart_distribute:
			// The request code is what onActivityResult matches to trigger a refresh.
			TransactActivity.startTransactActivityForResult(this, TransactActivity.TRANSACT_TYPE_DISTRIBUTE, Const.REQUST_CODE_DISTRIBUTE);
			break;
		case R.id.depart_distribute_notes:
			DistributeInfoActivity.startDistributeInfo(this);
			break;
		case R.id.depart_long_time_no_respect_region:
			startActivity(new Intent(this, NoRespectMemberActivity.class));
			break;
		case R.id.depart_long_time_no_login_region:
			startActivity(new Intent(this, NoLoginMemberActivity.class));
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a request still in flight and drops the reference.
		if (departTadkRequestTask != null) {			
			departTadkRequestTask.cacelTask();
			departTadkRequestTask = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks are needed: a cancelled result or a result for another request code does not
		// refresh.
		if (resultCode == RESULT_OK && requestCode == Const.REQUST_CODE_DISTRIBUTE) {
			Utils.logh(TAG, "depart has performed distribute action, refreshing data...");
			executeRefreshTask();
		}
	}
	
}
