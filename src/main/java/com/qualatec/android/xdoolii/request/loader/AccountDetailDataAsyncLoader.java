/*
 * Runs a GetMyAccounts request off the UI thread and hands its status code, account list and
 * message to a callback from onPostExecute. The request object is created once and reused, so the
 * getters read whatever the latest connectUrl left in it.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.AccountDetailData;
import com.qualatec.android.xdoolii.request.request.GetMyAccounts;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class AccountDetailDataAsyncLoader extends BaseAsyncLoader {
	private static final String TAG = "AccountDetailDataAsyncLoader";

	private GetMyAccounts mDataRequest;
	private AccountDetailDataCallBack mCallback;

	public AccountDetailDataAsyncLoader(Context mContext,
			AccountDetailDataCallBack callback) {
		mDataRequest = new GetMyAccounts(mContext);

		this.mCallback = callback;
	}

	public void requestData() {
		// Each call builds a new AsyncTask and overwrites mTask, so stopTask can reach only the
		// newest one.
		mTask = new AsyncTask<Object, Object, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				Utils.logh(TAG, "doInBackground ...");
				// mRunning turns true only once the background work starts, so isRunning stays
				// false between execute and this point.
				mRunning = true;
				return mDataRequest.connectUrl();
			}

			@Override
			protected void onPostExecute(Integer result) {
				Utils.logh(TAG, "onPostExecute ...");
				super.onPostExecute(result);
				mCallback.callBack(result,
						mDataRequest.getAccountDetailDataListData(),
						mDataRequest.getRetMsg());

				mRunning = false;
			}
		};
		mTask.execute(null, null, null);
	}

	public interface AccountDetailDataCallBack {
		void callBack(int result,
				ArrayList<AccountDetailData> accountDetailDataList,
				String retMsg);
	}
}
