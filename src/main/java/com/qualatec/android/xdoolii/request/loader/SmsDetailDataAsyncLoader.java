/*
 * Loads the messages of one received message id with GetMobileMessageDetailList in a background
 * AsyncTask and passes the code, detail list and message to the callback. The id is fixed in the
 * constructor, so each requestData call repeats the same query.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.SmsDetailData;
import com.qualatec.android.xdoolii.request.request.GetMobileMessageDetailList;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class SmsDetailDataAsyncLoader extends BaseAsyncLoader {
	private static final String TAG = "SmsDetailDataAsyncLoader";

	private GetMobileMessageDetailList mDataRequest;
	private SmsDetailDataCallBack mCallback;

	public SmsDetailDataAsyncLoader(Context mContext,
			long receivedMessageId, SmsDetailDataCallBack callback) {
		mDataRequest = new GetMobileMessageDetailList(mContext,receivedMessageId);

		this.mCallback = callback;
	}

	public void requestData() {
		mTask = new AsyncTask<Object, Object, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				Utils.logh(TAG, "doInBackground ...");
				mRunning = true;
				// Network work stays on the worker thread; only onPostExecute touches the
				// callback.
				return mDataRequest.connectUrl();
			}

			@Override
			protected void onPostExecute(Integer result) {
				Utils.logh(TAG, "onPostExecute ...");
				super.onPostExecute(result);
				mCallback.callBack(result,
						mDataRequest.getSmsDetailListData(),
						mDataRequest.getRetMsg());

				// Cleared after the callback, so isRunning still reads true inside it.
				mRunning = false;
			}
		};
		mTask.execute(null, null, null);
	}

	public interface SmsDetailDataCallBack {
		void callBack(int result,
				ArrayList<SmsDetailData> smsDetailDataList,
				String retMsg);
	}
}
