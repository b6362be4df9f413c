package com.qualatec.android.thirdlib.uploadpic;

import android.graphics.Bitmap;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 待上传的图片。The pictures picked for a send or a post: the picked files, and index for index
 * the upload copy made of each (scaled, compressed, turned upright) in a temp file. Copies are made
 * on a background thread while the screen reads the counts, so every access is synchronised.
 */
public class UploadBitmap {
	private static final String TAG = "UploadBitmap";
	private static final int JPEG_QUALITY = 80;

	private static final List<String> selectDirs = new ArrayList<String>();
	private static final List<UploadItem> createdItems = new ArrayList<UploadItem>();
	private static int tmpFileNum = 0;

	public static class UploadItem {
		private final String tmpImageDir;

		UploadItem(String tmpImageDir) {
			this.tmpImageDir = tmpImageDir;
		}

		public String getTmpImageDir() {
			return tmpImageDir;
		}
	}

	public static synchronized void addSelectDirectory(String path) {
		selectDirs.add(path);
	}

	public static synchronized int getSelectUploadCount() {
		return selectDirs.size();
	}

	public static synchronized int getCreatedCount() {
		return createdItems.size();
	}

	public static synchronized UploadItem getUploadBitmapItem(int position) {
		return createdItems.get(position);
	}

	/**
	 * Makes the upload copy of picked picture index (the next one without a copy). A picture that
	 * can't be read is dropped from the picks and false comes back, so the callers' loop "until
	 * every pick has a copy" ends.
	 */
	public static boolean saveTmpSelectFile(int index) {
		String path;
		synchronized (UploadBitmap.class) {
			path = selectDirs.get(index);
		}
		String tmpPath = createTmpFile(path);
		synchronized (UploadBitmap.class) {
			if (tmpPath == null) {
				selectDirs.remove(index);
				return false;
			}
			createdItems.add(new UploadItem(tmpPath));
			return true;
		}
	}

	private static String createTmpFile(String path) {
		Bitmap bitmap = null;
		try {
			bitmap = FileUtils.turnRight(new File(path));
		} catch (Exception e) {
			Utils.logw(TAG, "can't read " + path + ": " + e);
		}
		if (bitmap == null) {
			return null;
		}
		File dir = new File(MainApp.getInstance().getCacheDir(), "upload");
		dir.mkdirs();
		File tmp;
		synchronized (UploadBitmap.class) {
			tmp = new File(dir, System.currentTimeMillis() + "_" + (tmpFileNum++) + ".jpg");
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(tmp);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
			return tmp.getAbsolutePath();
		} catch (IOException e) {
			Utils.logw(TAG, "can't write " + tmp + ": " + e);
			tmp.delete();
			return null;
		} finally {
			bitmap.recycle();
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The bytes of every upload copy, in order, for the upload request.
	 */
	public static synchronized List<ByteArrayOutputStream> getBitmapByteStream() {
		List<ByteArrayOutputStream> list = new ArrayList<ByteArrayOutputStream>();
		for (UploadItem item : createdItems) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = null;
			try {
				is = new FileInputStream(item.getTmpImageDir());
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
				list.add(baos);
			} catch (IOException e) {
				Utils.logw(TAG, "can't read " + item.getTmpImageDir() + ": " + e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return list;
	}

	/**
	 * Drops picture position (its pick and its copy) from the pictures to send.
	 */
	public static synchronized void removeSelect(int position) {
		new File(createdItems.remove(position).getTmpImageDir()).delete();
		selectDirs.remove(position);
	}

	public static synchronized void clearAllSelect() {
		for (UploadItem item : createdItems) {
			new File(item.getTmpImageDir()).delete();
		}
		createdItems.clear();
		selectDirs.clear();
	}
}
