/*
 * Base activity for a pull-to-refresh grid whose paging works by an anchor id. initPtrListView
 * binds the grid to a subclass adapter and wires retry (reload from scratch), pull-down (reload)
 * and pull-up (append) to getListInfoAsync, then starts the initial load at once. preRequestCheck
 * cancels any earlier task, and postRequest takes a result code and request type, picks the
 * matching adapter and empty-view update, then clears ptrRequestTask. getStartId supplies the
 * anchor for each request type, and onDestroy cancels any pending task.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.os.Bundle;
import android.widget.GridView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

public abstract class ParentPtrGridListActivity extends ParentActivity {

    protected PullToRefreshGridView ptrListView;
    protected ParentPtrGrideListAdapter ptrListAdapter;
    /**
     * Holds the one tracked request. postRequest clears it on completion and resetRequest cancels
     * it, so at most one task is referenced at a time.
     */
    protected RequestTask ptrRequestTask;

    protected int startId;
    protected int pageStart;
    protected int pageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageStart = 1;
        // -1 is the same anchor that getStartId returns for initial and pull-down loads, meaning
        // the list starts from the top.
        startId = -1;
        pageSize = MainApp.getInstance().getGlobalData().getPageSize();
    }

    /**
     * Needs the layout already set, since the grid is looked up by id. The adapter constructor
     * disables pulling until data arrives.
     */
    protected PullToRefreshGridView initPtrListView(int listId) {
        ptrListView = (PullToRefreshGridView) findViewById(listId);
        ptrListAdapter = getPtrListAdapter(ptrListView);
        ptrListView.setAdapter(ptrListAdapter);

        ptrListView.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {
            @Override
            public void onRetryClick() {
                // The loading state replaces the retry prompt while the fresh init request runs.
                ptrListView.getEmptyViewProxy().displayLoading();
                getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
            }
        });

        ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                getListInfoAsync(DataRequestType.DATA_REQUEST_DOWN_REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                getListInfoAsync(DataRequestType.DATA_REQUEST_UP_REFRESH);
            }
        });
        // The initial load starts as soon as wiring is done, so subclasses must be ready to run
        // getListInfoAsync by the time this is called.
        getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);

        return ptrListView;
    }


    protected abstract String getLogTag();
    protected abstract void getListInfoAsync(DataRequestType requestType);
    protected abstract int getLastStartId();
    protected abstract ParentPtrGrideListAdapter getPtrListAdapter(PullToRefreshGridView ptrList);

    /**
     * Cancels any outstanding task before a new one begins, so the newer request replaces the
     * older one. As written it always returns false.
     */
    protected boolean preRequestCheck(DataRequestType requestType) {
        Utils.logh(getLogTag(), "preRequestCheck " + requestType );
        resetRequest();
        return false;
    }

    // retId 1: success, 2: no more data, other: failure
    protected void postRequest(int retId, ArrayList<Object> objectList,
                               String rtMsg, DataRequestType requestType) {
        Utils.logh(getLogTag(), "postRequest retId： " + retId + " type: " + requestType + " rtMsg: " + rtMsg);

        // The pull animation is ended for every outcome, failures included, before the result is
        // applied.
        ptrListView.onRefreshComplete();
        // On success, initial and pull-down loads replace the contents, while pull-up appends to
        // the tail.
        if (retId == 1) {
            switch (requestType) {
                case DATA_REQUEST_INIT:
                    ptrListAdapter.resetListInfo(objectList);
                    break;
                case DATA_REQUEST_DOWN_REFRESH:
                    ptrListAdapter.resetListInfo(objectList);
                    break;
                case DATA_REQUEST_UP_REFRESH:
                    ptrListAdapter.addTailInfo(objectList);
                    break;
                default:
                    break;
            }
        } else if (retId == 2) {
            switch (requestType) {
                case DATA_REQUEST_INIT:
                    // When a full load returns no more data, a subclass that overrides
                    // supportSpecailItem keeps the returned list. Otherwise the grid is emptied
                    // and rtMsg is shown in the empty view.
                    if (supportSpecailItem()) {
                        ptrListAdapter.resetListInfo(objectList);
                    } else {
                        ptrListAdapter.clearListInfo();
                        ptrListView.getEmptyViewProxy().displayMessage(rtMsg);
                    }
                    break;
                case DATA_REQUEST_DOWN_REFRESH:
                    if (supportSpecailItem()) {
                        ptrListAdapter.resetListInfo(objectList);
                    } else {
                        ptrListAdapter.clearListInfo();
                        ptrListView.getEmptyViewProxy().displayMessage(rtMsg);
                    }
                    break;
                case DATA_REQUEST_UP_REFRESH:
                    // No more data while paging up: the user is told, and pulling from the end is
                    // switched off so only pull-down remains.
                    toastShort(rtMsg);
                    ptrListAdapter.setRefreshType(PullToRefreshBase.Mode.PULL_FROM_START);
                    break;
                default:
                    break;
            }
        } else {
            switch (requestType) {
                // A failed initial load has nothing to show, so the empty view offers retry.
                // Failed refreshes keep the current items and only show a toast.
                case DATA_REQUEST_INIT:
                    ptrListView.getEmptyViewProxy().displayRetry(rtMsg);
                    break;
                case DATA_REQUEST_DOWN_REFRESH:
                case DATA_REQUEST_UP_REFRESH:
                    toastShort(rtMsg);
                    break;
                default:
                    break;
            }
        }

        // Cleared after every outcome, so the next preRequestCheck finds no task to cancel.
        ptrRequestTask = null;
    }

    protected boolean supportSpecailItem() {
        return false;
    }


    protected ArrayList<Object> getNewObjectList(ArrayList<Object> objectList) {
        return objectList;
    }

    /**
     * Pull-up asks the subclass for the last loaded anchor; for example, if the last item's id is
     * 40, the next request starts from 40. Every other type resets to -1. The chosen value is also
     * stored in startId.
     */
    protected int getStartId(DataRequestType requestType) {
        switch (requestType) {
            case DATA_REQUEST_UP_REFRESH:
                startId = getLastStartId();
                break;

            case DATA_REQUEST_INIT:
            case DATA_REQUEST_DOWN_REFRESH:
            default:
                startId = -1;
                break;
        }

        return startId;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any task still pending is cancelled and dropped when the activity is destroyed.
        resetRequest();
    }

    private void resetRequest() {
        if (ptrRequestTask != null) {
            ptrRequestTask.cacelTask();
            ptrRequestTask = null;
        }
    }
}
