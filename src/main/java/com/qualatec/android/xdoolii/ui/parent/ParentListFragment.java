/*
 * Fragment counterpart of the list activity base. onAttach seeds the paging state and the footer,
 * and viewValide records whether the view exists. That flag is set true in onActivityCreated and
 * false in onDestroyView. Retry, load-more and pull-to-refresh listeners hand off to the abstract
 * hooks, with the footer status and isLoaderRunning blocking overlapping loads. executeRequest
 * sends requests through ApiClient only when a connection is available.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.app.Activity;
import android.os.Bundle;

import cn.gl.lib.widget.PullListView;

import com.android.volley.Request;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.network.ApiClient;
import com.qualatec.android.xdoolii.ui.common.ListFooter;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.utils.Utils;

public abstract class ParentListFragment extends BaseFragment {

	private final static String TAG = "ParentListFragment";

	protected ListFooter listFooter;
    protected int pageSize;
    protected int startPage;
    protected int ID_START;

    /**
     * Subclasses can check this before touching views from an async callback, since it is false
     * between onDestroyView and the next onActivityCreated.
     */
    protected boolean viewValide;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Utils.logh(TAG, "onAttach");
		// Reset on every attach, so a re-attached fragment pages again from page 1 with no anchor
		// id.
		startPage = 1;
		ID_START = -1;
    	pageSize = MainApp.getInstance().getGlobalData().getPageSize();
		// The footer is built with the attached activity as its context and is recreated on each
		// attach.
		listFooter = new ListFooter(activity);

	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewValide = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewValide = false;
    }

    protected LoadingRetry.onRetryClickListener mRetryListener = new LoadingRetry.onRetryClickListener(){

        @Override
        public void onRetryClick() {
            Utils.logh(TAG, "onRetryClick");
            initListInfo();
        };
    };



    protected PullListView.OnLoadMoreListener mOnLoadMoreListener = new PullListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // footer status 1: last page reached, 2: loading
            if (listFooter.getStatus() == 1) {
                Utils.logh(TAG, "last");
            } else if (listFooter.getStatus() == 2 || isLoaderRunning()==true) {
                Utils.logh(TAG, "loading");
            } else {
                // Reached only when the footer status is neither 1 (last page) nor 2 (loading) and
                // no loader is running.
                appendListInfo();
            }
        }
    };

    protected PullListView.OnRefreshListener mPullRefreshListener = new PullListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
            if (isLoaderRunning()==true) {
                // getActivity() supplies the toast context. The refresh is skipped, not queued.
                Utils.toastShort(R.string.str_loading_wait, getActivity());
            } else {
                refreshListInfo();
            }
        }
    };


	public abstract void initListInfo();
	public abstract void appendListInfo();
	public abstract void refreshListInfo();
    public abstract boolean isLoaderRunning();

	public <T> void executeRequest(Request<T> request) {
		// With no connection the request is discarded after a toast.
		if (!Utils.isConnected()) {
			toastShort(R.string.str_toast_network_disconnect);
		} else {
			ApiClient.getInstance().addRequest(this, request);
		}
	}

}
