/*
 * Base screen for a pull-to-refresh list whose data requests are run by subclasses.
 * initPtrListView binds the list view to the subclass adapter, sends retry, pull-down and pull-up
 * gestures to getListInfoAsync with a matching DataRequestType, and starts the first load.
 * preRequestCheck, getStartId and postRequest are helpers around those requests: cancel the
 * pending task, pick the start id, then apply the result to the adapter and empty view and release
 * ptrRequestTask. onCreate fills pageSize, pageStart and startId, so it runs before
 * initPtrListView.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.os.Bundle;
import android.widget.ListView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public abstract class ParentPtrListActivity extends ParentActivity {
	protected int pageSize;
	protected int pageStart;
	/**
	 * Holds -1 for every request except pull-up; getStartId overwrites it on each call.
	 */
	protected int startId;
	
	protected ParentPtrListAdapter ptrListAdapter;
	protected PullToRefreshListView ptrListView;
	
	/**
	 * The pending request. resetRequest cancels it, and postRequest clears it once a result
	 * arrives.
	 */
	protected RequestTask ptrRequestTask;
	

	
	protected abstract String getLogTag();
	protected abstract void getListInfoAsync(DataRequestType dataRequestType);
	protected abstract ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView);
	protected abstract int getLastStartId();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageStart = 1;
		startId = -1;
		pageSize = MainApp.getInstance().getGlobalData().getPageSize();
	}

	/**
	 * listId must name a PullToRefreshListView in the content view, or the cast fails. The adapter
	 * is created before setAdapter, and the first load is fired before returning.
	 */
	protected PullToRefreshListView initPtrListView(final int listId) {
		ptrListView = (PullToRefreshListView) findViewById(listId);
		ptrListAdapter = getPtrListAdapter(ptrListView);
		ptrListView.setAdapter(ptrListAdapter);
		
		ptrListView.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {

			@Override
			public void onRetryClick() {
				// Retry shows the loading state in the empty view, then reloads as an init
				// request.
				ptrListView.getEmptyViewProxy().displayLoading();
				getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
			}
		});
		
		ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getListInfoAsync(DataRequestType.DATA_REQUEST_DOWN_REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getListInfoAsync(DataRequestType.DATA_REQUEST_UP_REFRESH);
			}

		});
		
		// The first load starts here, so the subclass's getListInfoAsync must work as soon as the
		// adapter exists.
		getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
		return ptrListView;
	}
	

	/**
	 * Cancels any request still pending so only one is held at a time; this version always returns
	 * false.
	 */
	protected boolean preRequestCheck(DataRequestType type) {
		Utils.logh(this.getLogTag(), "preRequestCheck " + type);
		resetRequest();
		return false;
	}


	protected void postRequest(int retId, ArrayList<Object> list, String rtMsg, DataRequestType type) {
		Utils.logh(this.getLogTag(), "postRequest retId： " + retId + " type: " + type + " rtMsg: " + rtMsg);
		
		// Closes the pull indicator first, whatever the outcome.
		ptrListView.onRefreshComplete();
		// For retId 1, init and pull-down replace the rows and pull-up appends. An empty list
		// leaves only pull-from-start enabled, through the adapter.
		if (retId == 1) {
			switch (type) {
			case DATA_REQUEST_INIT:
				ptrListAdapter.resetListInfo(list);
				break;
			case DATA_REQUEST_DOWN_REFRESH:
				ptrListAdapter.resetListInfo(list);
				break;
			case DATA_REQUEST_UP_REFRESH:
				ptrListAdapter.addTailInfo(list);
				break;
			}
		} else if (retId == 2) {
			switch (type) {
			case DATA_REQUEST_INIT:
				ptrListAdapter.clearListInfo();
				ptrListView.getEmptyViewProxy().displayMessage(rtMsg);
				break;
			case DATA_REQUEST_DOWN_REFRESH:
				ptrListAdapter.clearListInfo();
				ptrListView.getEmptyViewProxy().displayMessage(rtMsg);
				break;
			case DATA_REQUEST_UP_REFRESH:
				toastShort(rtMsg);
				ptrListAdapter.setRefreshType(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
			}
		} else {
			switch (type) {
			case DATA_REQUEST_INIT:
				ptrListView.getEmptyViewProxy().displayRetry(rtMsg);
				break;
			case DATA_REQUEST_DOWN_REFRESH:
				toastShort(rtMsg);
				break;
			case DATA_REQUEST_UP_REFRESH:
				toastShort(rtMsg);
				break;
			}
		}
		// Cleared so a later resetRequest does not cancel a task that has already delivered.
		ptrRequestTask = null;
	}
	
	/**
	 * Pull-up continues after the id from getLastStartId; init and pull-down restart with -1. The
	 * value is also stored in startId.
	 */
	protected int getStartId(DataRequestType type) {
		switch (type) {
		case DATA_REQUEST_UP_REFRESH:
			startId = getLastStartId();
			break;
		default:
			startId = -1;
			break;
		}
		return startId;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		resetRequest();
	}

	/**
	 * Called from preRequestCheck and onDestroy.
	 */
	private void resetRequest() {
		if (ptrRequestTask != null) {
			ptrRequestTask.cacelTask();
			ptrRequestTask = null;
		}
	}
}
