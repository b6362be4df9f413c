/*
 * Fragment version of the pull-to-refresh list base, adding a page-number mode and the fragment
 * view lifecycle. onAttach sets the paging counters, and onCreateView builds the root view through
 * onCreateViewInit only when none is kept. initPtrListView wires gestures to getListInfoAsync and
 * starts the first load. postRequest applies results to the adapter and empty view. Because the
 * request is cancelled only in onDetach, onActivityCreated can find it still running after the
 * view is re-created, and shows loading, reloads or redraws.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public abstract class ParentPtrListFragment extends BaseFragment {
	protected int pageSize;
	protected int startPage;
	protected int startId;
	
	/**
	 * True from onActivityCreated until onDestroyView, while this fragment's view is usable.
	 */
	protected boolean viewValide;
	
	protected RequestTask ptrRequestTask;
	
	protected ParentPtrListAdapter ptrListAdapter;
	protected PullToRefreshListView ptrListView;
	
	protected abstract String getLogTag();
	protected abstract ParentPtrListAdapter getPtrListAdapter(PullToRefreshListView ptrListView);
	protected abstract void getListInfoAsync(DataRequestType dataRequestType);
	protected abstract int getLastStartId();
	/**
	 * Builds the root view; called only while no root view is kept.
	 */
	protected abstract View onCreateViewInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Utils.logh(this.getLogTag(), "onAttach");
		// Counters are reset on every attach, not once per instance.
		startPage = 1;
		startId = -1;
		pageSize = MainApp.getInstance().getGlobalData().getPageSize();
	}
	
	/**
	 * Same wiring as the activity base: retry and both pull directions call getListInfoAsync, and
	 * an init load starts before returning.
	 */
	protected PullToRefreshListView initPtrListView(View rootView, final int listId) {
		ptrListView = (PullToRefreshListView) rootView.findViewById(listId);
		ptrListAdapter = getPtrListAdapter(ptrListView);
		ptrListView.setAdapter(ptrListAdapter);
		
		ptrListView.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {

			@Override
			public void onRetryClick() {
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
		
		getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
		return ptrListView;
	}
	

	protected boolean preRequestCheck(DataRequestType type) {
		Utils.logh(this.getLogTag(), "preRequestCheck " + type);
		resetRequest();
		return false;
	}


	/**
	 * Same outcome table as the activity. Any retId other than 1 or 2 keeps the rows and only
	 * shows a retry or toast.
	 */
	protected void postRequest(int retId, ArrayList<Object> list, String rtMsg, DataRequestType type) {
		Utils.logh(this.getLogTag(), "postRequest retId： " + retId + " type: " + type + " rtMsg: " + rtMsg);
		
		ptrListView.onRefreshComplete();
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
		ptrRequestTask = null;
	}
	
	/**
	 * With isRefreshById true, behaves like the activity version. Otherwise pull-up computes a
	 * page from the row count. With pageSize 10: 20 rows give 20/10+1+0 = 3, 15 rows give 1+1+1 =
	 * 3, and 0 rows give 1. A pageSize of 0 throws ArithmeticException.
	 */
	protected int getStartId(DataRequestType type) {
		if (this.isRefreshById()) {
			switch (type) {
			case DATA_REQUEST_UP_REFRESH:
				startId = getLastStartId();
				break;
			default:
				startId = -1;
				break;
			}
			return startId;
		} else {
			switch (type) {
			case DATA_REQUEST_UP_REFRESH:
				// page number derived from the number of items already loaded
				startPage = (ptrListAdapter.getCount() / pageSize) + 1 + (ptrListAdapter.getCount() % pageSize == 0 ? 0 : 1);
				break;
			default:
				startPage = 1;
				break;
			}
			return startPage;
		}
	}
	
	/**
	 * Override to false to page by number instead of by last id.
	 */
	protected boolean isRefreshById() {
		return true;
	}
	
	/**
	 * Override to true to reload from scratch whenever the view is re-created.
	 */
	protected boolean needRefresh() {
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		viewValide = true;
		// A request left running from the previous view only needs the loading state; its
		// postRequest will fill the list.
		if (ptrRequestTask != null && !ptrRequestTask.isTaskFinished(getLogTag())) {
			ptrListView.getEmptyViewProxy().displayLoading();
		} else {
			if (needRefresh()) {
				Utils.logh(this.getLogTag(), "onActivityCreated needRefresh");
				ptrListAdapter.clearListInfo();
				ptrListView.getEmptyViewProxy().displayLoading();
				getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
			} else {
				Utils.logh(this.getLogTag(), "onActivityCreated adapter count: " + ptrListAdapter.getCount());
				// Rows kept in the adapter are redrawn into the new view without a new request.
				if (ptrListAdapter.getCount() > 0) {
					ptrListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A root view kept from an earlier onCreateView is returned as is, so the list view and
		// adapter outlive view teardown.
		if (rootView == null) {
			rootView = onCreateViewInit(inflater, container, savedInstanceState);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewValide = false;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling here rather than in onDestroyView lets a request finish while the view is
		// gone.
		resetRequest();
	}
	
	private void resetRequest() {
		if (ptrRequestTask != null) {
			ptrRequestTask.cacelTask();
			ptrRequestTask = null;
		}
	}

	
	@Override
	protected void toastShort(int msgId) {
		toastShort(getString(msgId));
	}
	
	@Override
	protected void toastShort(String msg) {
		// Uses the host activity as context, so it is meant for use while attached.
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
}
