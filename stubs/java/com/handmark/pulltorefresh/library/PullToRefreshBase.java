package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;

/**
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (the customised fork the app
 * was built with; not served): a vertical frame holding a refreshable view between a pull-down
 * indicator and a pull-up indicator. A drag down while the view shows its start (or up while it
 * shows its end), in a direction the mode allows, pulls the indicator out; let go past the
 * threshold and the view is refreshing until onRefreshComplete(), and the listener is told.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** The pull directions allowed; the layout attribute ptrMode sets the first one. */
    public enum Mode {
        /**
         * Unlike the library's Mode, this stub has no PULL_FROM_END (2) or MANUAL_REFRESH_ONLY
         * (4), so a ptrMode of 2 or 4 falls through of() to PULL_FROM_START, as any unknown value
         * does.
         */
        DISABLED(0), PULL_FROM_START(1), BOTH(3);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        boolean allowsStart() {
            return (value & 1) != 0;
        }

        boolean allowsEnd() {
            return (value & 2) != 0;
        }

        static Mode of(int value) {
            for (Mode m : values()) {
                if (m.value == value) {
                    return m;
                }
            }
            return PULL_FROM_START;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final FrameLayout refreshableViewWrapper;
    private final Indicator startIndicator;
    private final Indicator endIndicator;
    private final int touchSlop;
    private final int threshold;
    private Mode mode;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    /** The indicator being pulled out by the current gesture, or null. */
    private Indicator pulled;
    private float downX;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        mode = Mode.of(a.getInt(R.styleable.PullToRefresh_ptrMode, Mode.PULL_FROM_START.value));
        a.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The release threshold here is a fixed 48 dp, where the library takes the size of the
        // header or footer indicator.
        threshold = (int) (48 * getResources().getDisplayMetrics().density);

        // The layout's attributes (divider, columns, style, ...) are meant for the inner view.
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        startIndicator = new Indicator(context, R.string.pull_to_refresh_pull_label,
                R.string.pull_to_refresh_release_label, R.string.pull_to_refresh_refreshing_label);
        endIndicator = new Indicator(context, R.string.pull_to_refresh_from_bottom_pull_label,
                R.string.pull_to_refresh_from_bottom_release_label,
                R.string.pull_to_refresh_from_bottom_refreshing_label);
        addView(startIndicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addView(refreshableViewWrapper, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(endIndicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its very start, so a drag down pulls. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the refreshable view shows its very end, so a drag up pulls. */
    protected abstract boolean isReadyForPullEnd();

    protected final T getRefreshableView() {
        return refreshableView;
    }

    protected final FrameLayout getRefreshableViewWrapper() {
        return refreshableViewWrapper;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    /**
     * The indicators vanish at once here, where the library scrolls them back out of sight with an
     * animation.
     */
    public final void onRefreshComplete() {
        refreshing = false;
        startIndicator.hide();
        endIndicator.hide();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            startGesture(ev);
            return false;
        case MotionEvent.ACTION_MOVE:
            if (pulled == null) {
                pulled = pullStarted(ev);
            }
            return pulled != null;
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // No child took the press (the empty view): the gesture is ours.
            startGesture(ev);
            return true;
        case MotionEvent.ACTION_MOVE:
            if (pulled == null) {
                pulled = pullStarted(ev);
            }
            if (pulled != null) {
                int distance = (int) Math.abs(ev.getY() - downY) / 2;
                // Here the pull resizes the indicator, capped at three thresholds, where the
                // library scrolls the whole layout to reveal an indicator of fixed size.
                pulled.showPull(Math.min(distance, threshold * 3), distance >= threshold);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pulled != null) {
                release(ev.getActionMasked() == MotionEvent.ACTION_UP);
            }
            return true;
        default:
            return true;
        }
    }

    private boolean canPull() {
        return mode != Mode.DISABLED && !refreshing;
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        pulled = null;
    }

    private Indicator pullStarted(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) < Math.abs(ev.getX() - downX)) {
            return null;
        }
        if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
            return startIndicator;
        }
        if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
            return endIndicator;
        }
        return null;
    }

    private void release(boolean up) {
        Indicator released = pulled;
        pulled = null;
        if (!up || !released.pastThreshold || onRefreshListener == null) {
            released.hide();
            return;
        }
        refreshing = true;
        released.showRefreshing();
        // The listener is told at once here, where the library first scrolls the indicator into
        // its refreshing place and calls the listener when that scroll ends.
        if (released == startIndicator) {
            onRefreshListener.onPullDownToRefresh(this);
        } else {
            onRefreshListener.onPullUpToRefresh(this);
        }
    }

    /** The strip above or below the refreshable view that tells how far the pull has gone. */
    private static final class Indicator extends LinearLayout {
        private final ProgressBar progress;
        private final TextView text;
        private final int pullLabel;
        private final int releaseLabel;
        private final int refreshingLabel;
        boolean pastThreshold;

        Indicator(Context context, int pullLabel, int releaseLabel, int refreshingLabel) {
            super(context);
            this.pullLabel = pullLabel;
            this.releaseLabel = releaseLabel;
            this.refreshingLabel = refreshingLabel;
            setGravity(Gravity.CENTER);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            text = new TextView(context);
            text.setPadding(16, 0, 16, 0);
            addView(progress);
            addView(text);
            setVisibility(GONE);
        }

        void showPull(int height, boolean pastThreshold) {
            this.pastThreshold = pastThreshold;
            progress.setVisibility(GONE);
            text.setText(pastThreshold ? releaseLabel : pullLabel);
            setHeight(height);
        }

        void showRefreshing() {
            progress.setVisibility(VISIBLE);
            text.setText(refreshingLabel);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        void hide() {
            pastThreshold = false;
            setHeight(0);
            setVisibility(GONE);
        }

        private void setHeight(int height) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = height;
            setLayoutParams(lp);
            if (height != 0) {
                setVisibility(VISIBLE);
            }
        }
    }
}
