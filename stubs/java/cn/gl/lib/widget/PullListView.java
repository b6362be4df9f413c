package cn.gl.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;

/**
 * Stand-in for cn.gl.lib.widget.PullListView (served nowhere): a ListView whose pull-to-refresh
 * header is its row 0 (item positions count from 1). Dragging down from the top pulls the header
 * out; let go past the threshold and it shows refreshing and calls onRefresh() until
 * onRefreshComplete(). When a scroll (not a pull) comes to rest with the last row shown,
 * onLoadMore() is called, but only once an adapter with items is set.
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private static final int DONE = 0;
    private static final int PULL = 1;
    private static final int RELEASE = 2;
    private static final int REFRESHING = 3;

    private final LinearLayout head;
    private final ProgressBar headProgress;
    private final TextView headTips;
    private final int threshold;
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    private int state = DONE;
    private boolean tracking;
    private float startY;

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (48 * getResources().getDisplayMetrics().density);
        head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER);
        headProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headTips = new TextView(context);
        headTips.setPadding(16, 0, 16, 0);
        head.addView(headProgress);
        head.addView(headTips);
        FrameLayout headRow = new FrameLayout(context);
        headRow.addView(head, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headRow, null, false);
        setOnScrollListener(this);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void onRefreshComplete() {
        state = DONE;
        setHeadHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Until an adapter is set the list shows nothing, its header included.
        if (onRefreshListener != null && state != REFRESHING && getAdapter() != null) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = isAtTop();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking && isAtTop()) {
                    tracking = true;
                    startY = ev.getY();
                }
                if (tracking) {
                    int distance = (int) (ev.getY() - startY) / 2;
                    if (distance > 0) {
                        state = distance >= threshold ? RELEASE : PULL;
                        headProgress.setVisibility(GONE);
                        headTips.setText(state == RELEASE ? R.string.pull_to_refresh_release_label
                                : R.string.pull_to_refresh_pull_label);
                        setHeadHeight(Math.min(distance, threshold * 3));
                    } else if (state != DONE) {
                        onRefreshComplete();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (state == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    state = REFRESHING;
                    headProgress.setVisibility(VISIBLE);
                    headTips.setText(R.string.pull_to_refresh_refreshing_label);
                    setHeadHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    onRefreshListener.onRefresh();
                } else if (state != DONE) {
                    onRefreshComplete();
                }
                break;
            default:
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void setHeadHeight(int height) {
        ViewGroup.LayoutParams lp = head.getLayoutParams();
        lp.height = height;
        head.setLayoutParams(lp);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ListAdapter adapter = getAdapter();
        if (scrollState == SCROLL_STATE_IDLE && state == DONE && onLoadMoreListener != null && adapter != null
                && !adapter.isEmpty() && getLastVisiblePosition() >= adapter.getCount() - 1) {
            onLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
