package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (the customised fork):
 * a pull-to-refresh ListView. Like the library's list it keeps one header row before the items,
 * so item positions count from 1, and the fork's footer row shows one hint text at the end of
 * the list (displayFooterHint) until displayFooterNone hides it.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    private final TextView footerHint;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ListView listView = getRefreshableView();
        // Both rows go in before any adapter, then only their contents change.
        listView.addHeaderView(new FrameLayout(context), null, false);
        footerHint = new TextView(context);
        footerHint.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        footerHint.setPadding(padding, padding, padding, padding);
        footerHint.setVisibility(View.GONE);
        FrameLayout footerRow = new FrameLayout(context);
        footerRow.addView(footerHint);
        listView.addFooterView(footerRow, null, false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context, attrs);
    }

    public void displayFooterHint(String text) {
        footerHint.setText(text);
        footerHint.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void displayFooterNone() {
        footerHint.setVisibility(View.GONE);
    }
}
