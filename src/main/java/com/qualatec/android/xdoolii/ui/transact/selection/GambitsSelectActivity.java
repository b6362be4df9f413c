/*
 * Shows a two-level list of gambits and returns the name of the chosen entry to the calling
 * activity. onCreate finds the loading and retry views and the two list fragments, then renders
 * the static list or loads it with GetGamBitsAsyncLoader. A LoadingRetry switches between loading,
 * retry and no overlay. Picking a title in the first fragment refills the second with that title's
 * entries, and picking an entry sets the result and finishes.
 */
package com.qualatec.android.xdoolii.ui.transact.selection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.SelectGamBitListData;
import com.qualatec.android.xdoolii.request.loader.GetGamBitsAsyncLoader;
import com.qualatec.android.xdoolii.ui.common.LoadingRetry;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.ui.transact.selection.doublelist.DoubleListFirstFragment;
import com.qualatec.android.xdoolii.ui.transact.selection.doublelist.DoubleListSecondFragment;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class GambitsSelectActivity extends ParentActivity implements
		DoubleListFirstFragment.onFirstListItemSelectedListener,
		DoubleListSecondFragment.onSecondListItemSelectedListener {

	protected static final String TAG = "GambitsSelectActivity";
	public static final String BUNDLE_GAMBITS_SELECT_NAME = "gambit_select_name";
	public static final String BUNDLE_GAMBITS_SELECTED_NAME = "gambit_selected_name";

	/**
	 * Opens this screen with the request code Const.REQUST_CODE_SELECT_CONTENT.
	 */
	public static void startGambitSelectForResult(Activity activity,
			String selectName) {
		Intent intent = new Intent();
		intent.setClass(activity, GambitsSelectActivity.class);
		intent.putExtra(BUNDLE_GAMBITS_SELECTED_NAME, selectName);
		activity.startActivityForResult(intent, Const.REQUST_CODE_SELECT_CONTENT);
	}

	/**
	 * Static cache filled by a successful load; nothing in this class resets it, so later
	 * instances render it without a request.
	 */
	private static SelectGamBitListData gambitListData = null;
	private GetGamBitsAsyncLoader gambitLoader = null;
	private DoubleListFirstFragment firstFrament;
	private DoubleListSecondFragment secondFrament;
	private LoadingRetry mLrView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_gambit);

		// Wraps the loading and retry views so one call shows the right state; its retry click
		// runs getDataAsync again.
		mLrView = new LoadingRetry(this, findViewById(R.id.gambit_select_loading),
				findViewById(R.id.gambit_select_retry));
		mLrView.setOnRetryClickListener(mRetryListener);

		FragmentManager fm = getSupportFragmentManager();
		firstFrament = (DoubleListFirstFragment) fm
				.findFragmentById(R.id.gambit_first_title_list);
		secondFrament = (DoubleListSecondFragment) fm
				.findFragmentById(R.id.gambit_second_content_list);

		// Runs after both fragments are found, because initViews(data) writes into them.
		initData();
	}

	private void initData() {
		if (gambitListData != null) {
			initViews(gambitListData);
		} else {
			getDataAsync();
		}
	}

	private void getDataAsync() {
		// When offline, shows the retry view and returns without creating a loader, so a later
		// retry click tries again.
		if (!Utils.isConnected()) {
			mLrView.displayRetry(R.string.str_toast_network_disconnect);
			return;
		} else {
			mLrView.displayLoading();
		}
		gambitLoader = new GetGamBitsAsyncLoader(this,
				new GetGamBitsAsyncLoader.GetGamBitsCallBack() {
					@Override
					public void callBack(int retId, SelectGamBitListData data,
							String rtMsg) {
						// retId 1 means success: the overlay is hidden and the data is cached and
						// rendered; any other value shows rtMsg in the retry view.
						if (1 == retId) {
							mLrView.displayNone();
							GambitsSelectActivity.gambitListData = data;
							initViews(data);
						} else {
							mLrView.displayRetry(rtMsg);
						}
						// Cleared so onDestroy only stops a loader that is still running.
						gambitLoader = null;
					}
				});
		gambitLoader.requestData();
	}

	/**
	 * Shows the first title's entries by default; mTitles must not be empty, or get(0) throws.
	 */
	private void initViews(SelectGamBitListData data) {
		ArrayList<String> titles = data.mTitles;
		firstFrament.setListTitle(titles);
		secondFrament.setListContent(titles.get(0),
				data.mContents.get(titles.get(0)));
	}

	@Override
	public void onFirstListItemSelected(int position) {
		String title = gambitListData.mTitles.get(position);
		secondFrament.setListContent(title, gambitListData.mContents.get(title));
	}

	@Override
	public boolean onSecondListItemSelected(int position, String title) {
		Utils.logh(TAG, "second click position: " + position + " title: "
				+ title);
		Intent intent = new Intent();
		Bundle b = new Bundle();
		// Only the entry name goes back to the caller: for title "A" and position 1, it is
		// mContents.get("A").get(1).
		b.putString(BUNDLE_GAMBITS_SELECT_NAME,
				gambitListData.mContents.get(title).get(position));
		intent.putExtras(b);
		Utils.logh(TAG, " name: "
				+ intent.getStringExtra(BUNDLE_GAMBITS_SELECT_NAME));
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gambitLoader != null) {
			// Stops a load still in flight when the screen is destroyed, so its callback does not
			// update views that are gone.
			gambitLoader.stopTask(true);
			gambitLoader = null;
		}
	}

}
