/*
 * Downloads voice files on a shared pool of three threads and reports each ready file's path
 * through a callback, skipping the download when the file already exists. A static set of MD5 keys
 * stops two tasks from fetching the same id and name at once. The first task adds the key, a
 * duplicate returns without calling back, and the owner removes the key in finally. Data goes to a
 * .tmp file that is then renamed, so the final name appears only once the file is complete.
 */
package com.qualatec.android.xdoolii.request.loader;

import android.content.Context;

import cn.gl.lib.utils.MD5;

import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncVoiceLoader {
	protected static final String TAG = "AsyncVoiceLoader.java";

	/**
	 * Shared by every caller; all access in this class locks on the set itself.
	 */
	public static HashSet<String> loadingName=new HashSet<String>();
	private static AsyncVoiceLoader instance = null;

	private ExecutorService executorService = null;

	private AsyncVoiceLoader() {
		executorService = Executors.newFixedThreadPool(3);
	}

	public static AsyncVoiceLoader getInstance() {
		if (instance == null) {
			synchronized (AsyncVoiceLoader.class) {
				if (instance == null) {
					instance = new AsyncVoiceLoader();
				}

			}
		}
		return instance;
	}

	public void downVoice(final Context context, final int id,
			final String voiceName, final String urlStr,
			final VoiceCallback callback) {

		executorService.submit(new Runnable() {
			// Computed once when the task is created, always with operation type 0.
			String key=getKey(id, voiceName,0);

			@Override
			public void run() {
				String newFilename = FileUtils.getVoiceAbsName(context, voiceName);
				File file = new File(newFilename);

				if (file.exists()) {
					// The callback runs on a pool thread, not the UI thread.
					callback.playVoice(newFilename);
				} else {
					synchronized (loadingName) {
						if(AsyncVoiceLoader.loadingName.contains(key)){
							Utils.logh(TAG, "The same image is loading ... "+voiceName);
							// Returns before the try, so finally does not remove a key this task
							// never added.
							return ;
						}else{
							loadingName.add(key);
						}
					}
					InputStream is = null;
					OutputStream os = null;
					File tmpFile = new File(newFilename + ".tmp");
					try {
						URL url = new URL(urlStr);
						URLConnection con = url.openConnection();
						// The length is -1 when the server sends none; it is used only for the
						// log.
						int length = con.getContentLength();
						Utils.logh(TAG, " 语音长度: " + length);

						is = con.getInputStream();
						byte[] bs = new byte[1024];
						int len;
						os = new FileOutputStream(tmpFile);
						
						while ((len = is.read(bs)) != -1) {
							os.write(bs, 0, len);
						}
						os.close();
						is.close();
						if (!tmpFile.renameTo(file)) {
							throw new IOException("rename failed: " + newFilename);
						}

						callback.playVoice(newFilename);
					} catch (Exception e) {
						// On any failure the partial file is deleted and the callback is not
						// invoked.
						tmpFile.delete();
						e.printStackTrace();
					}finally{
						if (os != null) {
							try { os.close(); } catch (IOException ignored) { }
						}
						if (is != null) {
							try { is.close(); } catch (IOException ignored) { }
						}
						synchronized (loadingName) {
							if(loadingName.contains(key))
								loadingName.remove(key);
						}
					}
				}

			}

		});

	}

	/**
	 * 异步加载数据，回调接口
	 */
	public interface VoiceCallback {

		public void playVoice(String vname);

	}

	public static String getKey(int id, String pictureName, int operatoryType) {
		StringBuilder sb = new StringBuilder();
		sb.append(operatoryType).append("_").append(id).append(pictureName);
		// For id 7 and name a.amr the hashed text is 0_7a.amr.
		return MD5.Md5(sb.toString());
	}
}
