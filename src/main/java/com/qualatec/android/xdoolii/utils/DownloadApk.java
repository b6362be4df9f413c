/*
 * Runs in three stages: downloadApk shows a progress dialog on the caller's thread, an AsyncTask
 * streams the URL into the cache file on a background thread, and onPostExecute on the main thread
 * closes the dialog and either launches the installer or reports failure. The dialog and activity
 * are shared by all three stages, and a null result from the background stage is the one failure
 * signal.
 */
package com.qualatec.android.xdoolii.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.qualatec.android.xdoolii.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK with a progress dialog into FileUtils.makeApkCacheFileName, then opens
 * the package installer for request code Const.REQUST_CODE_UPDATE. On failure it toasts and tells
 * the activity (when it is an OnDownloadApkListener) so the update can be offered again.
 */
public class DownloadApk {

	public interface OnDownloadApkListener {
		void onDownError();
	}

	private static final String TAG = "DownloadApk";
	private static final int TIMEOUT = 10000;

	private final Activity activity;

	public DownloadApk(Activity activity) {
		this.activity = activity;
	}

	public void downloadApk(final String url) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.str_dialog_apk_downloding_msg));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.show();

		new AsyncTask<Void, Integer, File>() {
			@Override
			protected File doInBackground(Void... params) {
				String path = FileUtils.makeApkCacheFileName(activity);
				// A null path or url skips the network and goes straight to the failure branch in
				// onPostExecute.
				if (path == null || url == null) {
					return null;
				}
				File file = new File(path);
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(TIMEOUT);
					con.setReadTimeout(TIMEOUT);
					int total = con.getContentLength();
					InputStream in = con.getInputStream();
					OutputStream out;
					// If the file cannot be opened, the stream and connection are closed here
					// before rethrowing, since the finally below is not yet reached.
					try {
						out = new FileOutputStream(file);
					} catch (IOException e) {
						try {
							in.close();
						} finally {
							con.disconnect();
						}
						throw e;
					}
					try {
						byte[] buf = new byte[8192];
						int done = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							// getContentLength returns -1 when no length is sent, so progress is
							// published only with a known total; the long multiply keeps large
							// files from overflowing, e.g. 30,000,000 of 60,000,000 bytes gives
							// 50.
							if (total > 0) {
								publishProgress((int) (done * 100L / total));
							}
						}
					} finally {
						out.close();
						in.close();
						con.disconnect();
					}
					return file;
				} catch (IOException e) {
					Utils.logw(TAG, "download failed: " + e.getMessage());
					// Removes any partial file so a broken APK is not left at the cache path.
					file.delete();
					return null;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				dialog.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(File file) {
				dialog.dismiss();
				if (file != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					try {
						activity.startActivityForResult(intent, Const.REQUST_CODE_UPDATE);
						// Returning skips the failure toast; the result comes back to the activity
						// under Const.REQUST_CODE_UPDATE.
						return;
					} catch (ActivityNotFoundException e) {
						Utils.logw(TAG, "no installer: " + e.getMessage());
					}
				}
				// Reached when the download failed or no activity could handle the install intent.
				Utils.toastShort(R.string.str_toast_apk_download_fail, activity);
				if (activity instanceof OnDownloadApkListener) {
					((OnDownloadApkListener) activity).onDownError();
				}
			}
		}.execute();
	}
}
