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
   * Cancels only while running but always drops mTask. A cancelled AsyncTask skips onPostExecute,
   * so the callback is not called.
   */
  public void stopTask(boolean isInterruptIfRunning) {
    if (mTask != null) {
      if (mRunning) {
        mTask.cancel(isInterruptIfRunning);
        mRunning = false;
      }
      mTask = null;
    }
  }
}
