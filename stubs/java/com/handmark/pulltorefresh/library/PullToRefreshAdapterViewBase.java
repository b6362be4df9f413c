package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase with the fork's
 * empty view: each list or grid owns one EmptyViewProxy, set as the inner view's empty view, so
 * it shows (loading at first) while the adapter is empty and can be pulled down like the list.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    private final EmptyViewProxy emptyViewProxy;

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        emptyViewProxy = new EmptyViewProxy(context);
        getRefreshableViewWrapper().addView(emptyViewProxy.getProxyView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getRefreshableView().setEmptyView(emptyViewProxy.getProxyView());
    }

    public final EmptyViewProxy getEmptyViewProxy() {
        return emptyViewProxy;
    }

    public final void setOnRetryClickListener(EmptyViewProxy.onLrpRetryClickListener listener) {
        emptyViewProxy.setOnRetryClickListener(listener);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        T view = getRefreshableView();
        ListAdapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        View first = view.getChildAt(0);
        return view.getFirstVisiblePosition() == 0
                && (first == null || first.getTop() >= view.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T view = getRefreshableView();
        ListAdapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int last = view.getLastVisiblePosition();
        View lastChild = view.getChildAt(last - view.getFirstVisiblePosition());
        return last >= adapter.getCount() - 1
                && (lastChild == null || lastChild.getBottom() <= view.getHeight() - view.getPaddingBottom());
    }
}
