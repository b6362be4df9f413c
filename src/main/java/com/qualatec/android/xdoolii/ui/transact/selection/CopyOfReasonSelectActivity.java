/*
 * Shows a two-level list of reasons and returns the id and name of the one the user picks to the
 * calling activity. A caller opens it through startReasonSelectForResult, passing the currently
 * chosen name. onCreate wires the views and fragments first, then renders the list from the static
 * field or fetches it with a RequestTask that wraps GetReasonByOperatorId and reports progress and
 * retry through an EmptyViewProxy. Picking a title in the first fragment refills the second with
 * that title's entries, and picking an entry finishes with those entry values as the result.
 */
package com.qualatec.android.xdoolii.ui.transact.selection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.request.data.SelectReasonListData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.request.request.GetReasonByOperatorId;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.doublelist.DoubleListFirstFragment;
import com.qualatec.android.xdoolii.ui.transact.selection.doublelist.DoubleListSecondFragment;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;

import java.util.ArrayList;

public class CopyOfReasonSelectActivity extends ParentActivity implements
		DoubleListFirstFragment.onFirstListItemSelectedListener,
		DoubleListSecondFragment.onSecondListItemSelectedListener {

	protected static final String TAG = "ReasonSelectActivity";
	/**
	 * Keys of the extras put into the result intent; BUNDLE_REASON_SELECTED_NAME is the input key
	 * for the name passed in by the caller.
	 */
	public static final String BUNDLE_REASON_SELECT_NAME = "reason_select_name";
	public static final String BUNDLE_REASON_SELECT_ID = "reason_select_id";
	public static final String BUNDLE_REASON_SELECTED_NAME = "reason_selected_name";

	/**
	 * Opens this screen with the request code Const.REQUST_CODE_SELECT_REASON; selectName is later
	 * handed to the second fragment through setSelectedName.
	 */
	public static void startReasonSelectForResult(Activity activity,String selectName){
		Intent intent = new Intent();
		intent.setClass(activity, CopyOfReasonSelectActivity.class);
		intent.putExtra(BUNDLE_REASON_SELECTED_NAME, selectName);
		activity.startActivityForResult(intent, Const.REQUST_CODE_SELECT_REASON);
	}
	
	/**
	 * This is static, but onDestroy clears it, so each opening requests the list for the current
	 * operator.
	 */
	private static SelectReasonListData reasonListData = null;
	private EmptyViewProxy emptyViewProxy;
	private RequestTask reasonRequestTask;
	private DoubleListFirstFragment firstFrament;
	private DoubleListSecondFragment secondFrament;
	private String selectName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_reason);
		initViews();
		initData();
	}

	@Override
	protected void initViews() {
		super.initViews();
		emptyViewProxy = new EmptyViewProxy(this);
		emptyViewProxy
				.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {
					@Override
					public void onRetryClick() {
						getDataAsync();
					}
				});
		LinearLayout contentView = (LinearLayout) findViewById(R.id.reason_select_layout);
		// Index 1 inserts the proxy view as the second child of the layout, ahead of any later
		// children.
		contentView.addView(emptyViewProxy.getProxyView(), 1,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));

		FragmentManager fm = getSupportFragmentManager();
		firstFrament = (DoubleListFirstFragment) fm
				.findFragmentById(R.id.reason_first_title_list);
		secondFrament = (DoubleListSecondFragment) fm
				.findFragmentById(R.id.reason_second_content_list);
	}

	/**
	 * Reads the caller's name before rendering, so initViews(data) can pass it to the second
	 * fragment on either path.
	 */
	private void initData() {
		selectName = getIntent().getStringExtra(BUNDLE_REASON_SELECTED_NAME);
		if (reasonListData != null) {
			initViews(reasonListData);
		} else {
			getDataAsync();
		}
	}

	private void getDataAsync() {
		// A new task is built on every call, including retries; the field keeps it so onDestroy
		// can cancel it while it runs.
		reasonRequestTask = new RequestTask(new GetReasonByOperatorId(this),
				emptyViewProxy);
		reasonRequestTask
				.setOnPostExecuteListener(new RequestTask.OnPostExecuteListener() {

					@Override
					public void onPostExecute(Integer result,
							ExtendsRequest request) {
						// Only a result of 1 renders the list and fills the static field; any
						// other result leaves both untouched.
						if (1 == result.intValue()) {
							SelectReasonListData data = ((GetReasonByOperatorId) request)
									.getSelectReasonListData();
							// Stored statically because the selection callbacks read the list from
							// this field, not from the callback's data.
							CopyOfReasonSelectActivity.reasonListData = data;
							initViews(data);
						}
						// Cleared on completion so onDestroy does not cancel a task that has
						// already finished.
						reasonRequestTask = null;
					}
				}).execute();
	}

	/**
	 * Shows all titles and the first title's entries by default, so mTitles must hold at least one
	 * title; an empty list throws at get(0).
	 */
	private void initViews(SelectReasonListData data) {
		ArrayList<String> titles = data.mTitles;
		firstFrament.setListTitle(titles);
		secondFrament.setListContent(titles.get(0),
				data.mContents.get(titles.get(0)));
		secondFrament.setSelectedName(selectName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing here means the next instance always fetches again instead of reusing this list.
		reasonListData = null;
		if (null != reasonRequestTask) {
			reasonRequestTask.cacelTask();
			reasonRequestTask = null;
		}
	}

	@Override
	public void onFirstListItemSelected(int position) {
		// position indexes mTitles, and the title found there is the key into mContents.
		String title = reasonListData.mTitles.get(position);
		secondFrament.setListContent(title, reasonListData.mContents.get(title));
	}

	@Override
	public boolean onSecondListItemSelected(int position, String title) {
		Utils.logh(TAG, "second click position: " + position + " title: "
				+ title);
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// mIds and mContents hold parallel lists per title: for title "A" and position 2, the id
		// is mIds.get("A").get(2) and the name is mContents.get("A").get(2).
		b.putString(BUNDLE_REASON_SELECT_ID, reasonListData.mIds.get(title)
				.get(position));
		b.putString(BUNDLE_REASON_SELECT_NAME, reasonListData.mContents.get(
				title).get(position));
		intent.putExtras(b);
		Utils.logh(TAG, "second click id: "
				+ intent.getStringExtra(BUNDLE_REASON_SELECT_ID) + " name: "
				+ intent.getStringExtra(BUNDLE_REASON_SELECT_NAME));
		setResult(RESULT_OK, intent);
		finishWithAnim();
		return false;
	}

}
