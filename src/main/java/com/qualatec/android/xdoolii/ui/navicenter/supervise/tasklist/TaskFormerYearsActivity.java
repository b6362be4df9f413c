package com.qualatec.android.xdoolii.ui.navicenter.supervise.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import cn.gl.lib.widget.PullListView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.request.loader.task.GetTaskListFormerYearAsyncLoader;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.adapter.SuperviseFormerYearsAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentListActivity;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

/**
 * Paged list of former years' tasks. The first page is requested with START_ID, and each later
 * page starts from the adapter's begin id.
 */
public class TaskFormerYearsActivity extends ParentListActivity {
	private static final String TAG = "TaskFormerYearsActivity";

	public static void startTaskFormerYearsActivity(Activity activity) {
		Intent intent = new Intent(activity, TaskFormerYearsActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Passed to the loader for a first-page request. onLoadMore also compares the adapter's begin
	 * id with it to decide between a full reload and an append.
	 */
	private static final int START_ID = -1;
	private LoadingRetry mLrView;
	private PullListView mListView;
	private TextView totalTextView;
	private GetTaskListFormerYearAsyncLoader asyncLoader = null;

	private SuperviseFormerYearsAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_former_years);
		mLrView = new LoadingRetry(this, findViewById(R.id.task_former_years_loading), findViewById(R.id.task_former_years_retry));
		mLrView.setOnRetryClickListener(mRetryListener);

		mListView = (PullListView) findViewById(R.id.task_former_years_list);
		// Because a footer is added, the list wraps its adapter in a HeaderViewListAdapter, and
		// onLoadMore casts to that to unwrap it.
		mListView.addFooterView(listFooter.getFooterView());
		mListView.setonRefreshListener(mPullRefreshListener);
		mListView.setOnLoadMoreListener(mOnLoadMoreListener);
		totalTextView = (TextView) findViewById(R.id.task_former_years_total);
		initListInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any request still in flight so its callback is not left pending for this activity.
		if (asyncLoader != null) {
			asyncLoader.stopTask(true);
			asyncLoader = null;
		}
		adapter = null;
	}

	@Override
	protected void initListInfo() {
		Utils.logh(TAG, "initListInfo");
		if (!Utils.isConnected()) {
			mLrView.displayRetry(getString(R.string.str_toast_network_disconnect));
		} else {
			mLrView.displayLoading(getString(R.string.str_loading_wait));
			asyncLoader = new GetTaskListFormerYearAsyncLoader(getBaseContext(), START_ID, new GetTaskListFormerYearAsyncLoader.GetTaskListFormerYearsCallback() {

				@Override
				public void callBack(int retId, String retMsg, int totalNum, ArrayList<TaskListData> taskListDataList) {
					// The total and the end of the pull refresh are applied before retId is
					// checked, so every outcome updates them.
					totalTextView.setText(String.format(getString(R.string.str_task_sum), totalNum));
					mListView.onRefreshComplete();
					// 1 builds the list, 2 shows retMsg as a plain message, and any other code
					// offers retry.
					if (retId == 1) {
						mLrView.displayNone();
						initListView(taskListDataList);
						listFooter.refreshFooterView(taskListDataList.size(), pageSize);
					} else if (retId == 2) {
						mLrView.displayMessage(retMsg);
					} else {
						mLrView.displayRetry(retMsg);
					}
					// Clearing the field marks that no request is running, which isLoaderRunning
					// and onLoadMore rely on.
					asyncLoader = null;
				}
			});
			asyncLoader.requestData();
		}
	}

	private void initListView(ArrayList<TaskListData> list) {
		adapter = new SuperviseFormerYearsAdapter(this, list);
		mListView.setAdapter(adapter);
	}

	@Override
	protected void refreshListInfo() {
		Utils.logh(TAG, "refreshListInfo");
		if (!Utils.isConnected()) {
			mListView.onRefreshComplete();
			toastShort(R.string.str_toast_network_disconnect);
		} else {
			asyncLoader = new GetTaskListFormerYearAsyncLoader(getBaseContext(), START_ID, new GetTaskListFormerYearAsyncLoader.GetTaskListFormerYearsCallback() {

				@Override
				public void callBack(int retId, String retMsg, int totalNum, ArrayList<TaskListData> taskListDataList) {
					mListView.onRefreshComplete();
					if (retId == 1) {
						totalTextView.setText(String.format(getString(R.string.str_task_sum), totalNum));
						// The adapter is null if the first load never succeeded; refreshed rows
						// are then dropped.
						if (adapter != null) {
							adapter.refreshListInfo(taskListDataList);
							adapter.notifyDataSetChanged();
						}
						listFooter.refreshFooterView(taskListDataList.size(), pageSize);
					} else if (retId == 2) {
						listFooter.refreshFooterView(taskListDataList.size(), pageSize);
					} else {
						toastShort(retMsg);
					}
					asyncLoader = null;
				}
			});
			asyncLoader.requestData();
		}
	}

	private PullListView.OnLoadMoreListener mOnLoadMoreListener = new PullListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// footer status 1: last page reached, 2: loading
			if (listFooter.getStatus() == 1) {
				Utils.logh(TAG, "last");
			} else if (listFooter.getStatus() == 2 || isLoaderRunning()) {
				Utils.logh(TAG, "loading");
			} else {
				// Guarded by the checks above, so only one request uses the single asyncLoader
				// field at a time.
				HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) mListView.getAdapter();
				SuperviseFormerYearsAdapter myAdapter = (SuperviseFormerYearsAdapter) listAdapter.getWrappedAdapter();
				int beginId = myAdapter.getBeginId();
				Utils.logh(TAG, "onLoadMore beginId: " + beginId);
				// A begin id equal to START_ID is treated as nothing loaded yet, so a full initial
				// load runs instead.
				if (START_ID == beginId) {
					initListInfo();
				} else {
					appendListInfo(beginId);
				}
			}
		}
	};

	/**
	 * Left empty; paging goes through appendListInfo(int) with the adapter's begin id.
	 */
	@Override
	protected void appendListInfo() {

	}

	private void appendListInfo(int beginId) {
		Utils.logh(TAG, "appendListInfo");
		if (!Utils.isConnected()) {
			toastShort(R.string.str_toast_network_disconnect);
		} else {
			// Each callback outcome below replaces this loading footer.
			listFooter.displayLoading();
			asyncLoader = new GetTaskListFormerYearAsyncLoader(getBaseContext(), beginId, new GetTaskListFormerYearAsyncLoader.GetTaskListFormerYearsCallback() {

				@Override
				public void callBack(int retId, String retMsg, int totalNum, ArrayList<TaskListData> taskListDataList) {
					if (retId == 1) {
						totalTextView.setText(String.format(getString(R.string.str_task_sum), totalNum));
						if (adapter != null) {
							adapter.appendListData(taskListDataList);
						}
						listFooter.refreshFooterView(taskListDataList.size(), pageSize);
					} else if (retId == 2) {
						// retId 2 ends paging and marks the footer as last.
						listFooter.displayLast();
					} else {
						// Other failures restore the footer to "more" so loading can be triggered
						// again.
						listFooter.displayMore();
						toastShort(retMsg);
					}
					asyncLoader = null;
				}
			});
			asyncLoader.requestData();
		}
	}

	@Override
	protected boolean isLoaderRunning() {
		return asyncLoader != null && asyncLoader.isRunning();
	}

}
