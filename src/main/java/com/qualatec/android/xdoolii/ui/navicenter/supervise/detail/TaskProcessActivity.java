/*
 * Shows the process records of one task in a pull-to-refresh list, fetched page by page through
 * GetTaskProcessRecordAsyncLoader. onCreate reads the task id from the launching Intent and runs
 * the first load, a pull-down reloads from the start, and reaching the footer appends records
 * after the adapter's begin id. All three paths share one loader field, which each callback sets
 * back to null, so isLoaderRunning can hold off a second request. A result code of 1 fills the
 * list and updates the footer against pageSize, while other codes show a message, a toast or a
 * retry view.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.HeaderViewListAdapter;

import cn.gl.lib.widget.PullListView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.task.TaskRecords;
import com.qualatec.android.xdoolii.request.loader.task.GetTaskProcessRecordAsyncLoader;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.navicenter.supervise.adapter.TaskProcessAdapter;
import com.qualatec.android.xdoolii.ui.parent.ParentListActivity;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class TaskProcessActivity extends ParentListActivity {
    private static final String TAG = "TaskProcessActivity";

    /**
     * Begin id sent for the first page; the load-more listener checks for the same value, -1, to
     * see whether any page has been loaded yet.
     */
    private static final int START_ID = -1;

    /**
     * Extra key written by startTaskProcessActivity and read in onCreate; both must use it for the
     * task id to arrive.
     */
    private static final String TASK_EVENT_DETAIL_ID = "task_id";

    /**
     * Callers only supply the task id, which travels to onCreate as an int extra.
     */
    public static void startTaskProcessActivity(Activity activity,
            int eventTaskId) {
        Intent intent = new Intent(activity, TaskProcessActivity.class);
        intent.putExtra(TASK_EVENT_DETAIL_ID, eventTaskId);
        activity.startActivity(intent);
    }

    /**
     * The request in flight, or null when idle; each callback clears it and onDestroy stops it.
     */
    private GetTaskProcessRecordAsyncLoader getTaskProcessRecordAsyncLoader = null;

    private LoadingRetry mLrView;

    private int eventTaskId;

    private TaskProcessAdapter taskProcessAdapter = null;
    private PullListView mListView;

    private PullListView.OnLoadMoreListener mOnLoadMoreListener = new PullListView.OnLoadMoreListener() {

        // Returns early when the footer shows no more data or loading, or when a request is still
        // running, so scrolling during a pending load does not start another.
        @Override
        public void onLoadMore() {
            // footer status 1: no more data, 2: loading
            if (listFooter.getStatus() == 1) {
                Utils.logh(TAG, "last");
                return;
            } else if (listFooter.getStatus() == 2
                    || isLoaderRunning()) {
                Utils.logh(TAG, "loading");
                return;
            }

            // The added footer makes the list wrap its adapter in a HeaderViewListAdapter, so the
            // TaskProcessAdapter must be unwrapped to read its begin id.
            HeaderViewListAdapter hvlAdapter = (HeaderViewListAdapter) mListView
                    .getAdapter();
            TaskProcessAdapter tpAdapter = (TaskProcessAdapter) hvlAdapter
                    .getWrappedAdapter();
            int beginId = tpAdapter.getBeginId();
            Utils.logh(TAG, "onLoadMore beginId: " + beginId);
            // A begin id of -1 is taken to mean no page is loaded, so the full initial load runs
            // instead of an append.
            if (-1 == beginId) {
                initListInfo();
            } else {
                appendListInfo(beginId);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_process_more);

        mLrView = new LoadingRetry(this,
                findViewById(R.id.task_process_more_loading),
                findViewById(R.id.task_process_more_retry));
        mLrView.setOnRetryClickListener(mRetryListener);
        mListView = (PullListView) findViewById(R.id.task_process_list_more);

        // Added before initListView calls setAdapter, which is what makes getAdapter return the
        // wrapping HeaderViewListAdapter.
        mListView.addFooterView(listFooter.getFooterView());

        mListView.setonRefreshListener(mPullRefreshListener);
        mListView.setOnLoadMoreListener(mOnLoadMoreListener);

        Intent intent = this.getIntent();
        // If the extra is absent, getInt yields 0 as the task id.
        eventTaskId = intent.getExtras().getInt(TASK_EVENT_DETAIL_ID);
        initListInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending request and drops the reference along with the adapter.
        if (getTaskProcessRecordAsyncLoader != null) {
            getTaskProcessRecordAsyncLoader.stopTask(true);
            getTaskProcessRecordAsyncLoader = null;
        }
        taskProcessAdapter = null;
    }

    @Override
    protected void initListInfo() {
        Utils.logh(TAG, "initListInfo");
        // Offline, the retry view is shown and no request is made.
        if (!Utils.isConnected()) {
            mLrView.displayRetry(getString(R.string.str_toast_network_disconnect));
        } else {
            mLrView.displayLoading(getString(R.string.str_loading_wait));

            getTaskProcessRecordAsyncLoader = new GetTaskProcessRecordAsyncLoader(
                    getBaseContext(), eventTaskId, START_ID,
                    new GetTaskProcessRecordAsyncLoader.GetTaskProcessRecordsCallback() {

                        @Override
                        public void callBack(int retId, String retMsg,
                                ArrayList<TaskRecords> listRecords) {

                            mListView.onRefreshComplete();
                            // Code 1 builds a fresh adapter from the records, code 2 shows the
                            // returned message, and any other code offers a retry.
                            if (retId == 1) {
                                mLrView.displayNone();
                                initListView(listRecords);
                                // The footer sets its state from the number of records received
                                // compared with pageSize.
                                listFooter.refreshFooterView(listRecords.size(), pageSize);
                            } else if (retId == 2) {
                                mLrView.displayMessage(retMsg);
                            } else {
                                mLrView.displayRetry(retMsg);
                            }
                            // Clearing the field lets isLoaderRunning report idle again.
                            getTaskProcessRecordAsyncLoader = null;
                        }
                    });
            getTaskProcessRecordAsyncLoader.requestData();
        }
    }

    private void initListView(final ArrayList<TaskRecords> list) {
        // A new adapter replaces any earlier one each time the initial load succeeds.
        taskProcessAdapter = new TaskProcessAdapter(TaskProcessActivity.this, list, false);
        mListView.setAdapter(taskProcessAdapter);
    }
    
    @Override
    protected void refreshListInfo() {
        Utils.logh(TAG, "refreshListInfo");
        // Offline, the pull header is closed and a toast shown, leaving the current list as it is.
        if (!Utils.isConnected()) {
            mListView.onRefreshComplete();
            toastShort(R.string.str_toast_network_disconnect);
        } else {

            getTaskProcessRecordAsyncLoader = new GetTaskProcessRecordAsyncLoader(
                    getBaseContext(), eventTaskId, START_ID,
                    new GetTaskProcessRecordAsyncLoader.GetTaskProcessRecordsCallback() {

                        @Override
                        public void callBack(int retId, String retMsg,
                                ArrayList<TaskRecords> listRecords) {

                            mListView.onRefreshComplete();
                            if (retId == 1) {
                                // If the first load never succeeded there is no adapter, so the
                                // records are dropped and only the footer changes.
                                if (taskProcessAdapter != null) {
                                    taskProcessAdapter.refreshListInfo(listRecords);
                                    taskProcessAdapter.notifyDataSetChanged();
                                }
                                listFooter.refreshFooterView(listRecords.size(), pageSize);
                            } else if (retId == 2) {
                                listFooter.refreshFooterView(listRecords.size(), pageSize);
                            } else {
                                toastShort(retMsg);
                            }
                            getTaskProcessRecordAsyncLoader = null;
                        }
                    });
            getTaskProcessRecordAsyncLoader.requestData();
        }
    }

    /**
     * Left empty; paging goes through the overload that takes a begin id.
     */
    @Override
    protected void appendListInfo() {

    }
    
    private void appendListInfo(int beginId) {
        Utils.logh(TAG, "appendListInfo");

        if (!Utils.isConnected()) {
            toastShort(R.string.str_toast_network_disconnect);
        } else {
            // Puts the footer in its loading state, which the load-more guard checks to skip
            // repeat requests.
            listFooter.displayLoading();

            getTaskProcessRecordAsyncLoader = new GetTaskProcessRecordAsyncLoader(
                    getBaseContext(), eventTaskId, beginId,
                    new GetTaskProcessRecordAsyncLoader.GetTaskProcessRecordsCallback() {

                        @Override
                        public void callBack(int retId, String retMsg,
                                ArrayList<TaskRecords> listRecords) {

                            if (retId == 1) {
                                if (taskProcessAdapter != null) {
                                    taskProcessAdapter.appendListData(listRecords);
                                }
                                listFooter.refreshFooterView(listRecords.size(), pageSize);
                            } else if (retId == 2) {
                                // Code 2 on an append marks the footer as the last page.
                                listFooter.displayLast();
                            } else {
                                // On failure the footer returns to its load-more state so the user
                                // can scroll again to retry.
                                listFooter.displayMore();
                                toastShort(retMsg);
                            }
                            getTaskProcessRecordAsyncLoader = null;
                        }
                    });
            getTaskProcessRecordAsyncLoader.requestData();
        }
    }
    
    @Override
    protected boolean isLoaderRunning() {
        // A loader counts as running only while the field is set and the loader itself reports
        // running.
        return getTaskProcessRecordAsyncLoader != null
                && getTaskProcessRecordAsyncLoader.isRunning();
    }

}
