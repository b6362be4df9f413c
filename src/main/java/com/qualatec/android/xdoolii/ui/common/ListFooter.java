package com.qualatec.android.xdoolii.ui.common;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * 列表底部"加载更多"。The load-more footer of the PullListView screens. Status 1: the last page is
 * reached; 2: a page is loading; any other value: more can be loaded. It starts hidden, with
 * "more".
 */
public class ListFooter {

	public static final int STATUS_MORE = 0;
	public static final int STATUS_LAST = 1;
	public static final int STATUS_LOADING = 2;

	private int status = STATUS_MORE;
	private View footerView;
	private View loadingView;
	private TextView moreTv;

	public ListFooter(Activity activity) {
		// No parent yet: ParentListActivity builds it before setContentView.
		footerView = View.inflate(activity, R.layout.common_list_footer, null);
		loadingView = footerView.findViewById(R.id.footer_loading);
		moreTv = (TextView) footerView.findViewById(R.id.footer_more);
		displayNone();
	}

	public View getFooterView() {
		return footerView;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Fewer records than a page means the last page came back.
	 */
	public void refreshFooterView(int receivedCount, int pageSize) {
		if (receivedCount < pageSize) {
			displayLast();
		} else {
			displayMore();
		}
	}

	public void displayLoading() {
		status = STATUS_LOADING;
		Utils.setVisibleGone(loadingView, moreTv);
	}

	public void displayLast() {
		status = STATUS_LAST;
		moreTv.setText(R.string.str_footer_load_last);
		Utils.setVisibleGone(moreTv, loadingView);
	}

	public void displayMore() {
		status = STATUS_MORE;
		moreTv.setText(R.string.str_footer_load_more);
		Utils.setVisibleGone(moreTv, loadingView);
	}

	/**
	 * Hides the footer; the status is left as it is.
	 */
	public void displayNone() {
		Utils.setGone(loadingView, moreTv);
	}
}
