/*
 * Loads this year's task list, built from searchType and sortType, without blocking the main
 * thread, and passes the outcome to a callback. requestData wraps the request's connectUrl in a
 * new AsyncTask stored in the inherited mTask field. When the task finishes, the callback receives
 * the return code together with the message, total and list that the request holds.
 */
package com.qualatec.android.xdoolii.request.loader.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.task.TaskListData;
import com.qualatec.android.xdoolii.request.loader.BaseAsyncLoader;
import com.qualatec.android.xdoolii.request.request.task.GetTaskListThisYearRequest;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class GetTaskListThisYearAsyncLoader extends BaseAsyncLoader{

	private static final String TAG = "GetTaskListAsyncLoader";
	
	private GetTaskListThisYearRequest mRequest;
	private GetTaskListThisYearCallback mCallback;
	
	public GetTaskListThisYearAsyncLoader(Context context,int searchType,int sortType ,GetTaskListThisYearCallback mCallback){
		mRequest = new GetTaskListThisYearRequest(context,searchType,sortType);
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
				// Called on the UI thread; mRunning stays true until the callback returns, so the
				// flag also covers the time spent inside the callback.
				mCallback.callBack(result, mRequest.getRetMsg(),mRequest.getTotalNum(), mRequest.getTaskList());
				mRunning = false;				
			}
			
		};
		
		mTask.execute(null, null, null);
	}
	
	public interface GetTaskListThisYearCallback
	{
		public void callBack(int nret, String strMsg,int totalNum, ArrayList<TaskListData> list);
	}
}
