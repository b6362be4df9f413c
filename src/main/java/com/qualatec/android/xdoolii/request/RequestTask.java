/*
 * Runs an ExtendsRequest's connectUrl on an AsyncTask background thread and wraps it in a wait
 * display chosen by the constructor: none, a loading state in an EmptyViewProxy, or a WaitDialog
 * tied to an Activity. onPreExecute shows the display. onPostExecute hides it or shows a retry
 * message, then passes the integer result and the request to an optional listener. ignorePost
 * skips the hide step but still calls the listener. Each instance builds its AsyncTask once in the
 * constructor, so execute can run only once per instance.
 */
package com.qualatec.android.xdoolii.request;

import android.app.Activity;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.ui.common.WaitDialog;
import com.qualatec.android.xdoolii.utils.Utils;
import com.handmark.pulltorefresh.library.EmptyViewProxy;

public class RequestTask {
	
	private ExtendsRequest request;
	private RequestWaitType waitType;
	private EmptyViewProxy emptyViewProxy;
	private Activity activity;
	private int msgId;
	private boolean ignorePost;
	private AsyncTask<Object, Object, Integer> asyncTask;
	private OnPostExecuteListener onPostExecuteListener;
	
	private RequestTask() {
		//no-op
	}
	
	public RequestTask(ExtendsRequest request) {
		this.request = request;
		this.waitType = RequestWaitType.WAIT_TYPE_NONE;
		// With WAIT_TYPE_NONE both switches fall to default, so only the listener reacts to the
		// result.
		createAsyncTask();
	}
	
	public RequestTask(ExtendsRequest request, EmptyViewProxy emptyViewProxy) {
		this(request, emptyViewProxy, 0, false);
	}
	
	public RequestTask(ExtendsRequest request, EmptyViewProxy emptyViewProxy, boolean ignorePost) {
		this(request, emptyViewProxy, 0, ignorePost);
	}
	
	public RequestTask(ExtendsRequest request, EmptyViewProxy emptyViewProxy, int loadingmsgId, boolean ignorePost) {
		this.request = request;
		this.emptyViewProxy = emptyViewProxy;
		this.waitType = RequestWaitType.WAIT_TYPE_EMPTYVIEW;
		// A msgId of 0 selects the default loading or dialog text; any other value is passed on as
		// the message id.
		this.msgId = loadingmsgId;
		this.ignorePost = ignorePost;
		createAsyncTask();
	}
	
	public RequestTask(ExtendsRequest request, Activity activity) {
		this(request, activity, 0, false);
	}
	
	public RequestTask(ExtendsRequest request, Activity activity, boolean ignorePost) {
		this(request, activity, 0, ignorePost);
	}
	
	public RequestTask(ExtendsRequest request, Activity activity, int msgId, boolean ignorePost) {
		this.request = request;
		this.activity = activity;
		this.waitType = RequestWaitType.WAIT_TYPE_DIALOG;
		this.msgId = msgId;
		this.ignorePost = ignorePost;
		createAsyncTask();
	}
	
	private void createAsyncTask() {
		asyncTask = new AsyncTask<Object, Object, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				switch (waitType) {
					case WAIT_TYPE_EMPTYVIEW:
                        Utils.setVisible(emptyViewProxy.getProxyView());
						if(msgId == 0 ) {
                            emptyViewProxy.displayLoading();
                        } else {
                            emptyViewProxy.displayLoading(msgId);
                        }
						break;
					case WAIT_TYPE_DIALOG:
						if(msgId == 0 ) {
							WaitDialog.getInstance(activity).showWaitDialog();
						} else {
							WaitDialog.getInstance(activity).showWaitDialog(msgId);
						}
						break;
					default:
						break;
				}
				
			}

			@Override
			protected Integer doInBackground(Object... params) {
				return request.connectUrl();
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (!ignorePost) {
					switch (waitType) {
						case WAIT_TYPE_EMPTYVIEW:
							// Only a result of 1 counts as success and hides the empty view; any
							// other value shows the request's retMsg through displayRetry.
							if(1 == result){
                                Utils.setGone(emptyViewProxy.getProxyView());
							} else {
                                emptyViewProxy.displayRetry(request.getRetMsg());
                            }
							break;
						case WAIT_TYPE_DIALOG:
							// The dialog is dismissed whatever the result.
							WaitDialog.getInstance(activity).dismissWaitDialog(); 
							break;
						default:
							break;
					}
				}
				if (onPostExecuteListener != null) {
					onPostExecuteListener.onPostExecute(result, request);
				}
			}
			
		};
	}

	public void execute() {
		// doInBackground ignores the parameters; a second execute on the same instance throws
		// IllegalStateException, because an AsyncTask runs once.
		asyncTask.execute(null, null, null);
	}
	
	public void cacelTask() {
		if(asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so neither the
			// wait display is hidden nor the listener called.
			asyncTask.cancel(true);
		}
	}
	
	public boolean isTaskFinished(String classname) {
		Utils.logh(classname, "task status: "+asyncTask.getStatus());
		return (asyncTask.getStatus() == AsyncTask.Status.FINISHED);
	}
	
	/**
	 * Returns this so it can be chained before execute; the field is read only in onPostExecute,
	 * so setting it before the task finishes is enough.
	 */
	public RequestTask setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
		this.onPostExecuteListener = onPostExecuteListener;
		return this;
	}
	
	
	// interface =======================================================
	
	public interface OnPostExecuteListener {
		/**
		 * result is the value returned by connectUrl, with 1 treated as success by the empty-view
		 * handling.
		 */
		public void onPostExecute(Integer result, ExtendsRequest request);
	}
	
	private enum RequestWaitType {
		WAIT_TYPE_NONE,
		WAIT_TYPE_EMPTYVIEW,
		WAIT_TYPE_DIALOG;
	}

}
