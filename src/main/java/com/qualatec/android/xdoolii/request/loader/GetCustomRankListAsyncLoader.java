/*
 * Loads a rank list page with GetCustomRankListRequest on a background thread. It then passes the
 * status code, list and message to the callback from onPostExecute, where mRunning is reset.
 * Results are read from the request object after connectUrl fills it.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.RankData;
import com.qualatec.android.xdoolii.request.request.GetCustomRankListRequest;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class GetCustomRankListAsyncLoader extends BaseAsyncLoader{
	private static final String TAG = "CustomRankAsyncLoader";

	private GetCustomRankListRequest mDataRequest;
	private GetCustomRankListCallBack mCallback;

	/**
	 * pageSize is bound into the request here and stays fixed for this loader's lifetime.
	 */
	public GetCustomRankListAsyncLoader(Context mContext,int pageSize, GetCustomRankListCallBack callback) {
		mDataRequest = new GetCustomRankListRequest(mContext,pageSize);

		this.mCallback = callback;
	}
	
	public void requestData() {
		// A fresh AsyncTask is created per call, and mTask points only at the newest, so an older
		// one can no longer be stopped through stopTask.
		mTask = new AsyncTask<Object, Object, Integer>() {
	        @Override
	        protected Integer doInBackground(Object... arg0) {
	          Utils.logh(TAG, "doInBackground ...");
	          // Set here rather than before execute, so isRunning reads false until the background
	          // step starts.
	          mRunning = true;
	          return mDataRequest.connectUrl();
	        }

	        @Override
	        protected void onPostExecute(Integer result) {
	          Utils.logh(TAG, "onPostExecute ...");
	          super.onPostExecute(result);
	          mCallback.callBack(result,mDataRequest.getRankDataList(), mDataRequest.getRetMsg());
	          mRunning = false;
	        }
	      };
	      mTask.execute(null, null, null);
	}

	

	public interface GetCustomRankListCallBack {
		void callBack(int result,ArrayList<RankData> rankDataList,String retMsg);
	}

}
