/*
 * Shows a two-level list of reasons and returns the id and name of the chosen entry to the calling
 * activity. onCreate finds the loading and retry views and the fragments, then renders the cached
 * list only if it was loaded for the current user's ID; otherwise it fetches the list with
 * ReasonAsyncLoader. A LoadingRetry switches between loading, retry and no overlay. Picking a
 * title refills the second fragment, and picking an entry sets the result and finishes.
 */
package com.qualatec.android.xdoolii.ui.transact.selection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.SelectReasonListData;
import com.qualatec.android.xdoolii.request.loader.ReasonAsyncLoader;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.doublelist.DoubleListFirstFragment;
import com.qualatec.android.xdoolii.ui.transact.selection.doublelist.DoubleListSecondFragment;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class ReasonSelectActivity extends ParentActivity implements
		DoubleListFirstFragment.onFirstListItemSelectedListener,
		DoubleListSecondFragment.onSecondListItemSelectedListener {

	protected static final String TAG = "ReasonSelectActivity";
	public static final String BUNDLE_REASON_SELECT_NAME = "reason_select_name";
	public static final String BUNDLE_REASON_SELECT_ID = "reason_select_id";
	public static final String BUNDLE_REASON_SELECTED_NAME = "reason_selected_name";

	/**
	 * Opens this screen with the request code Const.REQUST_CODE_SELECT_REASON; selectName is
	 * passed on to the second fragment so it can mark that entry.
	 */
	public static void startReasonSelectForResult(Activity activity,
			String selectName) {
		Intent intent = new Intent();
		intent.setClass(activity, ReasonSelectActivity.class);
		intent.putExtra(BUNDLE_REASON_SELECTED_NAME, selectName);
		activity.startActivityForResult(intent, Const.REQUST_CODE_SELECT_REASON);
	}

	/**
	 * Static cache. After one successful load, every later instance for the same operator renders
	 * it without a network request. Nothing here resets it.
	 */
	private static SelectReasonListData reasonListData = null;
	/**
	 * User ID recorded when the cache was filled. If a cache filled for ID 7 is reused while the
	 * current user's ID is 9, initData fetches again.
	 */
	private static int reasonOperatorId;
	private ReasonAsyncLoader reasonLoader = null;
	private DoubleListFirstFragment firstFrament;
	private DoubleListSecondFragment secondFrament;
	private LoadingRetry mLrView;
	private String selectName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_reason);

		mLrView = new LoadingRetry(this, findViewById(R.id.reason_select_loading),
				findViewById(R.id.reason_select_retry));
		mLrView.setOnRetryClickListener(mRetryListener);

		FragmentManager fm = getSupportFragmentManager();
		firstFrament = (DoubleListFirstFragment) fm
				.findFragmentById(R.id.reason_first_title_list);
		secondFrament = (DoubleListSecondFragment) fm
				.findFragmentById(R.id.reason_second_content_list);

		initData();
	}

	private void initData() {
		selectName = getIntent().getStringExtra(BUNDLE_REASON_SELECTED_NAME);
		// The cache is reused only when it exists and belongs to the current user's ID; otherwise
		// the list is fetched.
		if (reasonListData != null && reasonOperatorId == MainApp.getInstance().getGlobalData().getUserData().getID()) {
			initViews(reasonListData);
		} else {
			getDataAsync();
		}
	}

	private void getDataAsync() {
		// When offline, shows the retry view and returns before any loader exists; the retry
		// listener calls this method again.
		if (!Utils.isConnected()) {
			mLrView.displayRetry(R.string.str_toast_network_disconnect);
			return;
		} else {
			mLrView.displayLoading();
		}
		reasonLoader = new ReasonAsyncLoader(this, new ReasonAsyncLoader.ReasonCallBack() {

			@Override
			public void callBack(int retId, SelectReasonListData data,
					String msg) {
				// retId 1 means success; any other value leaves the cache unchanged and shows msg
				// in the retry view.
				if (1 == retId) {
					mLrView.displayNone();
					ReasonSelectActivity.reasonListData = data;
					// Records the user's ID with the list, keeping the pair consistent for the
					// check in initData.
					reasonOperatorId = MainApp.getInstance().getGlobalData().getUserData().getID();
					initViews(data);
				} else {
					mLrView.displayRetry(msg);
				}
				// Cleared once the callback has run, so the field is non-null only while a load is
				// in flight.
				reasonLoader = null;
			}
		});
		reasonLoader.requestData();
	}

	/**
	 * Shows the first title's entries and marks selectName; mTitles must hold at least one title,
	 * or get(0) throws.
	 */
	private void initViews(SelectReasonListData data) {
		ArrayList<String> titles = data.mTitles;
		firstFrament.setListTitle(titles);
		secondFrament.setListContent(titles.get(0),
				data.mContents.get(titles.get(0)));
		secondFrament.setSelectedName(selectName);
	}

	@Override
	public void onFirstListItemSelected(int position) {
		// position indexes mTitles, and the title found there keys mContents.
		String title = reasonListData.mTitles.get(position);
		secondFrament.setListContent(title, reasonListData.mContents.get(title));
	}

	@Override
	public boolean onSecondListItemSelected(int position, String title) {
		Utils.logh(TAG, "second click position: " + position + " title: "
				+ title);
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// Ids and names are parallel lists per title, so the same position yields the chosen
		// entry's id and its name.
		b.putString(BUNDLE_REASON_SELECT_ID, reasonListData.mIds.get(title)
				.get(position));
		b.putString(BUNDLE_REASON_SELECT_NAME, reasonListData.mContents.get(
				title).get(position));
		intent.putExtras(b);
		Utils.logh(TAG, "second click id: "
				+ intent.getStringExtra(BUNDLE_REASON_SELECT_ID) + " name: "
				+ intent.getStringExtra(BUNDLE_REASON_SELECT_NAME));
		setResult(RESULT_OK, intent);
		finishWithAnim();
		return false;
	}

	protected LoadingRetry.onRetryClickListener mRetryListener = new LoadingRetry.onRetryClickListener() {
		@Override
		public void onRetryClick() {
			Utils.logh(TAG, "onRetryClick");
			getDataAsync();
		}
	};

}
