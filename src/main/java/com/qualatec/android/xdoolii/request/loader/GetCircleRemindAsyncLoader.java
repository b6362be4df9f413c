/*
 * Fetches circle remind data in the background with GetCircleRemindRequest and delivers the status
 * code, a single RankData and the message to the callback on the UI thread. The request object is
 * built once in the constructor and reused by every requestData call.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.RankData;
import com.qualatec.android.xdoolii.request.request.circle.GetCircleRemindRequest;
import com.qualatec.android.xdoolii.utils.Utils;

public class GetCircleRemindAsyncLoader extends BaseAsyncLoader{
	private static final String TAG = "GetCircleRemindAsyncLoader";

	private GetCircleRemindRequest mDataRequest;
	private GetCircleRemindCallBack mCallback;

	public GetCircleRemindAsyncLoader(Context mContext, GetCircleRemindCallBack callback) {
		mDataRequest = new GetCircleRemindRequest(mContext);

		this.mCallback = callback;
	}
	
	public void requestData() {
		// Each call replaces mTask with a new task, so stopTask reaches only the latest one.
		mTask = new AsyncTask<Object, Object, Integer>() {
	        @Override
	        protected Integer doInBackground(Object... arg0) {
	          Utils.logh(TAG, "doInBackground ...");
	          mRunning = true;
	          return mDataRequest.connectUrl();
	        }

	        @Override
	        protected void onPostExecute(Integer result) {
	          Utils.logh(TAG, "onPostExecute ...");
	          super.onPostExecute(result);
	          mCallback.callBack(result,mDataRequest.getNewCircleMember(), mDataRequest.getRetMsg());
	          // Cleared after the callback returns; a cancelled task never gets here, so stopTask
	          // is what clears it.
	          mRunning = false;
	        }
	      };
	      mTask.execute(null, null, null);
	}

	

	public interface GetCircleRemindCallBack {
		void callBack(int result,RankData rankData,String retMsg);
	}

}
