/*
 * Fragment version of the pull-to-refresh grid base, with the same request flow as the activity.
 * initPtrListView wires retry, pull-down and pull-up to getListInfoAsync and starts the initial
 * load. preRequestCheck cancels the previous task, and postRequest applies results to the adapter
 * and clears ptrRequestTask. Once rootView is set it is returned again on later onCreateView
 * calls, so the grid and adapter contents outlive a destroyed view. onActivityCreated then shows a
 * pending load, reloads when needRefresh says so, or redraws the existing items. The task is
 * cancelled only on detach, not when the view is destroyed.
 */
package com.qualatec.android.xdoolii.ui.parent;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.request.RequestTask;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

public abstract class ParentPtrGridListFragment extends BaseFragment {

    protected PullToRefreshGridView ptrListView;
    protected ParentPtrGrideListAdapter ptrListAdapter;
    protected RequestTask ptrRequestTask;

    protected int startId;
    protected int startPage;
    protected int pageSize;
    /**
     * True between onActivityCreated and onDestroyView, so subclasses can skip view work when
     * results arrive while the view is gone.
     */
    protected boolean viewValide;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.logh(getLogTag(), "onAttach");
        // Paging state is reset on each attach, not on each view creation.
        startPage = 1;
        startId = -1;
        pageSize = MainApp.getInstance().getGlobalData().getPageSize();
    }

    /**
     * Looks the grid up inside the given root view rather than the activity, and starts the
     * initial load at once.
     */
    protected PullToRefreshGridView initPtrListView(View rootView, int listId) {
        ptrListView = (PullToRefreshGridView) rootView.findViewById(listId);
        ptrListAdapter = getPtrListAdapter(ptrListView);
        ptrListView.setAdapter(ptrListAdapter);

        ptrListView.setOnRetryClickListener(new EmptyViewProxy.onLrpRetryClickListener() {
            @Override
            public void onRetryClick() {
                // The loading state replaces the retry prompt while the init request runs.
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
        getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);

        return ptrListView;
    }


    abstract protected String getLogTag();
    abstract protected View onCreateViewInit(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState);
    abstract protected void getListInfoAsync(DataRequestType requestType);
    abstract protected int getLastStartId();
    abstract protected ParentPtrGrideListAdapter getPtrListAdapter(PullToRefreshGridView ptrList);


    /**
     * Cancels any outstanding task so the new request replaces it. As written it always returns
     * false.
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

        // The pull animation ends for every outcome before the result is applied.
        ptrListView.onRefreshComplete();
        // On success, initial and pull-down loads replace the contents, while pull-up appends.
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
                    // For no more data on a full load, supportSpecailItem decides between keeping
                    // the returned list and emptying the grid with rtMsg in the empty view.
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
                // Paging up found nothing more, so pull-up is turned off and only pull-down
                // remains.
                case DATA_REQUEST_UP_REFRESH:
                    toastShort(rtMsg);
                    ptrListAdapter.setRefreshType(PullToRefreshBase.Mode.PULL_FROM_START);
                    break;
                default:
                    break;
            }
        } else {
            switch (requestType) {
                // A failed initial load shows retry in the empty view. Failed refreshes keep the
                // items and only show a toast.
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

        // Cleared after every outcome, so onActivityCreated and preRequestCheck see no pending
        // task.
        ptrRequestTask = null;
    }

    protected boolean supportSpecailItem() {
        return false;
    }


    protected ArrayList<Object> getNewObjectList(ArrayList<Object> objectList) {
        return objectList;
    }

    /**
     * Pull-up uses the subclass's last anchor; for example, last id 40 gives startId 40. Init and
     * pull-down reset to -1.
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

    /**
     * Defaults to false. A subclass returning true makes onActivityCreated clear the grid and
     * reload from scratch.
     */
    protected boolean needRefresh() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewValide = true;
        // A task still unfinished when the view is re-created is left running, and only the
        // loading indicator is restored.
        if (ptrRequestTask != null && !ptrRequestTask.isTaskFinished(getLogTag())) {
            ptrListView.getEmptyViewProxy().displayLoading();
        } else if (needRefresh()) {
            Utils.logh(getLogTag(), "onActivityCreated needRefresh");
            ptrListAdapter.clearListInfo();
            ptrListView.getEmptyViewProxy().displayLoading();
            getListInfoAsync(DataRequestType.DATA_REQUEST_INIT);
        } else {
            Utils.logh(getLogTag(), "onActivityCreated adapter count: " + ptrListAdapter.getCount());
            // With no pending task and no reload needed, existing items are just redrawn, and an
            // empty adapter is left as it is.
            if (ptrListAdapter.getCount() > 0) {
                ptrListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once rootView is set, onCreateViewInit is not called again and the same view is
        // returned.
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
        // Cancelling on detach rather than in onDestroyView lets a load continue across view
        // re-creation while the fragment stays attached.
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
        // Resolves the string id so both overloads share the String path.
        toastShort(getString(msgId));
    }

    @Override
    protected void toastShort(String msg) {
        // Uses the attached activity as the context. getActivity() is null once the fragment is
        // detached.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

}
