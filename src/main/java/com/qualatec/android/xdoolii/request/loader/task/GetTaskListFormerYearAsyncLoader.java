/*
 * Fetches one page of former-year task list data off the main thread and reports it through a
 * caller-supplied callback. The constructor builds the request from nPage. requestData runs that
 * request's connectUrl in an AsyncTask, then reads the message, total and list back from the same
 * request object.
 */
package com.qualatec.android.xdoolii.request.loader.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.request.loader.BaseAsyncLoader;
import com.qualatec.android.xdoolii.request.request.task.GetTaskListFormerYearsRequest;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class GetTaskListFormerYearAsyncLoader extends BaseAsyncLoader{

	private static final String TAG = "GetTaskListAsyncLoader";
	
	private GetTaskListFormerYearsRequest mRequest;
	private GetTaskListFormerYearsCallback mCallback;
	
	public GetTaskListFormerYearAsyncLoader(Context context,int nPage ,GetTaskListFormerYearsCallback mCallback){
		mRequest = new GetTaskListFormerYearsRequest(context,nPage);
		this.mCallback = mCallback;
	}
	
	@Override
	public void requestData() {
		mTask = new AsyncTask<Object, Object, Integer>(){

			@Override
			protected Integer doInBackground(Object... params) {
				Utils.logh(TAG, "doInBackground ...");
				mRunning = true;
				return mRequest.connectUrl();
			}

			@Override
			protected void onPostExecute(Integer result) {
				Utils.logh(TAG, "onPostExecute ...");
				super.onPostExecute(result);
				// Runs on the UI thread after connectUrl returns, so these getters see what that
				// call stored in the request; result is the code connectUrl returned.
				mCallback.callBack(result, mRequest.getRetMsg(),mRequest.getTotalNum(), mRequest.getTaskListDataList());
				mRunning = false;				
			}
			
		};
		
		mTask.execute(null, null, null);
	}
	
	public interface GetTaskListFormerYearsCallback
	{
		public void callBack(int nret, String strMsg,int totalNum, ArrayList<TaskListData> list);
	}
}
