/*
 * Wraps GetReasonByOperatorId in an AsyncTask. connectUrl runs in the background, then
 * onPostExecute hands the code, reason list data and message to the callback and clears mRunning.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.SelectReasonListData;
import com.qualatec.android.xdoolii.request.request.GetReasonByOperatorId;
import com.qualatec.android.xdoolii.utils.Utils;

public class ReasonAsyncLoader extends BaseAsyncLoader {
	private static final String TAG = "ReasonAsyncLoader";

	private GetReasonByOperatorId mDataRequest;
	private ReasonCallBack mCallback;

	public ReasonAsyncLoader(Context mContext,
			ReasonCallBack callback) {
		mDataRequest = new GetReasonByOperatorId(mContext);

		this.mCallback = callback;
	}

	public void requestData() {
		// A new task is built each time because an AsyncTask can be executed only once; this lets
		// requestData run again after the previous task has finished.
		mTask = new AsyncTask<Object, Object, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				Utils.logh(TAG, "doInBackground ...");
				mRunning = true;
				return mDataRequest.connectUrl();
			}

			@Override
			protected void onPostExecute(Integer result) {
				Utils.logh(TAG, "onPostExecute ...");
				super.onPostExecute(result);
				mCallback.callBack(result,
						mDataRequest.getSelectReasonListData(),
						mDataRequest.getRetMsg());

				mRunning = false;
			}
		};
		// The three nulls go unused, since doInBackground ignores its params.
		mTask.execute(null, null, null);
	}

	public interface ReasonCallBack {
		void callBack(int result,  SelectReasonListData selectReasonListData, String retMsg);
	}
}
