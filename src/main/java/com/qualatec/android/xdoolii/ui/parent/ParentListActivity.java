/*
 * Base activity for paged list screens. onCreate seeds the shared paging state, and three listener
 * fields route retry, load-more and pull-to-refresh events into the four abstract hooks that
 * subclasses implement. Load-more and refresh both check isLoaderRunning, so a new load is not
 * started while one is in progress. executeRequest gates every network call on connectivity.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.os.Bundle;

import cn.gl.lib.widget.PullListView;

import com.android.volley.Request;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.network.ApiClient;
import com.qualatec.android.xdoolii.ui.common.ListFooter;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.utils.Utils;

public abstract class ParentListActivity extends ParentActivity {

    private static final String TAG = "ParentListActivity";

    protected ListFooter listFooter;
    protected int pageSize;
    protected int startPage;
    protected int ID_START;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paging starts at page 1 with no anchor id (-1). pageSize comes from global data, so
        // every list screen uses the same page length.
        this.startPage = 1;
        this.ID_START = -1;
        this.pageSize = MainApp.getInstance().getGlobalData().getPageSize();
        listFooter = new ListFooter(this);
    }

    /**
     * Retry restarts from scratch through initListInfo rather than appending, which suits a first
     * load that failed.
     */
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
                // Reached only when the footer is neither at the last page (1) nor loading (2) and
                // no loader is running, so at most one append is in flight.
                appendListInfo();
            }
        }
    };

    protected PullListView.OnRefreshListener mPullRefreshListener = new PullListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // While a load runs, a refresh is refused with a toast rather than queued.
            if (isLoaderRunning()==true) {
                Utils.toastShort(R.string.str_loading_wait, ParentListActivity.this);
            } else {
                refreshListInfo();
            }
        }
    };


    abstract protected void initListInfo();
    abstract protected void appendListInfo();
    abstract protected void refreshListInfo();
    abstract protected boolean isLoaderRunning();

    @Override
    public <T> void executeRequest(Request<T> request) {
        // Without a connection the request is dropped after a toast, and nothing here retries it
        // later.
        if (!Utils.isConnected()) {
            toastShort(R.string.str_toast_network_disconnect);
        } else {
            ApiClient.getInstance().addRequest(this, request);
        }
    }


}
