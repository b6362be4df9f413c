/*
 * Retrieves the processing records of one task, identified by eventTaskId and taskId, on a
 * background thread and delivers them to a callback. The request object built in the constructor
 * is reused by requestData. connectUrl runs in doInBackground, and onPostExecute passes its return
 * code plus the request's message and record list.
 */
package com.qualatec.android.xdoolii.request.loader.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.data.task.TaskRecords;
import com.qualatec.android.xdoolii.request.loader.BaseAsyncLoader;
import com.qualatec.android.xdoolii.request.request.task.GetTaskProcessRecordsRequest;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

public class GetTaskProcessRecordAsyncLoader extends BaseAsyncLoader{

	private static final String TAG = "GetTaskListAsyncLoader";
	
	private GetTaskProcessRecordsRequest mRequest;
	private GetTaskProcessRecordsCallback mCallback;
	
	public GetTaskProcessRecordAsyncLoader(Context context,int eventTaskId,int taskId ,GetTaskProcessRecordsCallback mCallback){
		mRequest = new GetTaskProcessRecordsRequest(context,eventTaskId,taskId);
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
				mCallback.callBack(result, mRequest.getRetMsg(), mRequest.getListRecords());
				mRunning = false;				
			}
			
		};
		
		mTask.execute(null, null, null);
	}
	
	public interface GetTaskProcessRecordsCallback
	{
		/**
		 * Unlike the task-list callbacks, no total count is passed; list carries the records the
		 * request holds once connectUrl has run.
		 */
		public void callBack(int nret, String strMsg, ArrayList<TaskRecords> list);
	}
}
