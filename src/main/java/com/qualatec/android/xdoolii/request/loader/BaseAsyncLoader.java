package com.qualatec.android.xdoolii.request.loader;

import android.os.AsyncTask;

public abstract class BaseAsyncLoader {
  protected AsyncTask<Object, Object, Integer> mTask;
  protected boolean mRunning = false;

  public abstract void requestData();

  public boolean isRunning() {
    return mRunning;
  }

  /**
   * Cancels a task not yet finished, also one whose doInBackground has not started, and always
   * drops mTask. A cancelled AsyncTask skips onPostExecute, so the callback is not called.
   */
  public void stopTask(boolean isInterruptIfRunning) {
    if (mTask != null) {
      if (mTask.getStatus() != AsyncTask.Status.FINISHED) {
        mTask.cancel(isInterruptIfRunning);
        mRunning = false;
      }
      mTask = null;
    }
  }
}
