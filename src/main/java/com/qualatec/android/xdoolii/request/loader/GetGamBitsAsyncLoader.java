/*
 * Runs GetGamBits in the background and, once it finishes, returns its code, SelectGamBitListData
 * and message to the registered callback.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.SelectGamBitListData;
import com.qualatec.android.xdoolii.request.request.GetGamBits;
import com.qualatec.android.xdoolii.utils.Utils;

public class GetGamBitsAsyncLoader extends BaseAsyncLoader {
	private static final String TAG = "GetGamBitsAsyncLoader";

	private GetGamBits mDataRequest;
	private GetGamBitsCallBack mCallback;

	public GetGamBitsAsyncLoader(Context mContext,
			GetGamBitsCallBack callback) {
		mDataRequest = new GetGamBits(mContext);

		this.mCallback = callback;
	}

	public void requestData() {
		mTask = new AsyncTask<Object, Object, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				Utils.logh(TAG, "doInBackground ...");
				mRunning = true;
				// The Integer returned here becomes onPostExecute's result and is unboxed into the
				// callback's int.
				return mDataRequest.connectUrl();
			}

			@Override
			protected void onPostExecute(Integer result) {
				Utils.logh(TAG, "onPostExecute ...");
				super.onPostExecute(result);
				// The getters are read after connectUrl has run on the background thread, so they
				// see that run's data.
				mCallback.callBack(result,
						mDataRequest.getGamBitListData(),
						mDataRequest.getRetMsg());

				mRunning = false;
			}
		};
		mTask.execute(null, null, null);
	}

	public interface GetGamBitsCallBack {
		void callBack(int result,  SelectGamBitListData selectGamBitListData, String retMsg);
	}
}
