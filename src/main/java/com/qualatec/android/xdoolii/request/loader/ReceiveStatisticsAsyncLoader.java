/*
 * Fetches receive statistics for one operator with ReceiveForLabelRankList off the UI thread, then
 * reports the code, statistics list and message to the callback. Because the request is built
 * once, repeated requestData calls repeat the query for the same operator.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.ReceiveStatisticsData;
import com.qualatec.android.xdoolii.request.request.ReceiveForLabelRankList;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class ReceiveStatisticsAsyncLoader extends BaseAsyncLoader {
	private static final String TAG = "ReceiveStatisticsAsyncLoader";

	private ReceiveForLabelRankList mDataRequest;
	private ReceiveStatisticsCallBack mCallback;

	public ReceiveStatisticsAsyncLoader(Context mContext, int operatorId,
			ReceiveStatisticsCallBack callback) {
		// operatorId is fixed into the request at construction and cannot change for this loader.
		mDataRequest = new ReceiveForLabelRankList(mContext, operatorId);

		this.mCallback = callback;
	}

	public void requestData() {
		// Each call stores a new task in mTask, replacing any earlier reference.
		mTask = new AsyncTask<Object, Object, Integer>() {
			@Override
			protected Integer doInBackground(Object... arg0) {
				Utils.logh(TAG, "doInBackground ...");
				// mRunning flips true only when the worker thread starts, not at execute time.
				mRunning = true;
				return mDataRequest.connectUrl();
			}

			@Override
			protected void onPostExecute(Integer result) {
				Utils.logh(TAG, "onPostExecute ...");
				super.onPostExecute(result);
				mCallback.callBack(result,
						mDataRequest.getReceiveStatisticsListData(),
						mDataRequest.getRetMsg());
				// Reset only after the callback returns, so isRunning still reads true while the
				// callback runs.
				mRunning = false;
			}
		};
		mTask.execute(null, null, null);
	}

	public interface ReceiveStatisticsCallBack {
		void callBack(int result,
				ArrayList<ReceiveStatisticsData> receiveStatisticsData,
				String retMsg);
	}

}
