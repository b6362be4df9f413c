/*
 * Loads the message conversation list with GetMobileMessageList in the background and delivers the
 * code, list and message to the callback on the UI thread.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.SmsConversationData;
import com.qualatec.android.xdoolii.request.request.GetMobileMessageList;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class SmsConversationDataAsyncLoader extends BaseAsyncLoader {
	private static final String TAG = "SmsConversationDataAsyncLoader";

	private GetMobileMessageList mDataRequest;
	private SmsConversationDataCallBack mCallback;

	public SmsConversationDataAsyncLoader(Context mContext,
			SmsConversationDataCallBack callback) {
		mDataRequest = new GetMobileMessageList(mContext);

		this.mCallback = callback;
	}

	public void requestData() {
		// Each call creates and starts a new task and stores it in mTask, replacing any earlier
		// reference.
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
				// The list comes from the same request object on every call, so it reflects the
				// most recent connectUrl.
				mCallback.callBack(result,
						mDataRequest.getSmsConversationDataListData(),
						mDataRequest.getRetMsg());

				mRunning = false;
			}
		};
		mTask.execute(null, null, null);
	}

	public interface SmsConversationDataCallBack {
		void callBack(int result,
				ArrayList<SmsConversationData> smsConversationDataList,
				String retMsg);
	}
}
