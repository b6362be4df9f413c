/*
 * Shows the bitmap for an image path in an ImageView, taking it from the app image loader's cache
 * when it is there and otherwise decoding it on a new thread. displayBmp prefers the thumbnail
 * path and falls back to the source path. It shows a gray placeholder while loading, or when both
 * paths are empty. The worker decodes the image, stores it through put, then hands it to the
 * callback on the thread that owns the Handler h. The cache key is the chosen path plus a size, 0
 * for thumbnails or 256 for source images, picked through the shared isThumbPath flag.
 */
package com.qualatec.android.thirdlib.uploadpic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * 从缓存里取图片，如果没有缓存，则生成。 生成图片后自动放到缓存里
 * 
 */
public class BitmapCache {

	public final String TAG = getClass().getSimpleName();
	/**
	 * Created with the BitmapCache, so posted callbacks run on the looper of the thread that
	 * constructed this object.
	 */
	public Handler h = new Handler();

	/**
	 * @param path
	 *            从本地读的文件路径，如果path本身是一个网络上的url，则正好直接作为cache的path
	 * @param size
	 *            the size the worker decoded for, as getThumbSize gives it
	 */
	public void put(String path, Bitmap bmp, int size) {
		Utils.logh(TAG, "put " + path + " bmp: " + bmp);
		// Empty paths and null bitmaps are not cached, so a failed decode leaves the key uncached
		// and a later display tries again.
		if (!TextUtils.isEmpty(path) && bmp != null)
			MainApp.getInstance().getImageLoader()
					.putCache(path, bmp, size, size);
	}

	public void displayBmp(final ImageView iv, final String sourcePath,
			final ImageCallback callBack) {
		displayBmp(iv, sourcePath, sourcePath, callBack);
	}

	/**
	 * Gives 0 while the current call shows a thumbnail path and 256 otherwise; the same value is
	 * passed as both width and height to isCached and getCache.
	 */
	private int getThumbSize() {
		// 尺寸显示为原图
		int thumbSize = isThumbPath ? 0 : 256;
		return thumbSize;
	}

	/**
	 * This flag is set on each displayBmp call and read by getThumbSize. Each worker thread keeps
	 * its own copy and clears that copy when the thumbnail cannot be decoded.
	 */
	private boolean isThumbPath;
	public void displayBmp(final ImageView iv, final String thumbPath,
			final String sourcePath, final ImageCallback callback) {
		final String path;
		if (!TextUtils.isEmpty(thumbPath)) {
			path = thumbPath;
			isThumbPath = true;
		} else if (!TextUtils.isEmpty(sourcePath)) {
			path = sourcePath;
			isThumbPath = false;
		} else {
			iv.setImageResource(R.drawable.default_img_gray);
			return;
		}

		// A hit with a non-null bitmap is delivered synchronously on the calling thread and no
		// worker starts; a hit that returns null falls through to decoding.
		if (MainApp.getInstance().getImageLoader()
				.isCached(path, getThumbSize(), getThumbSize())) {
			Bitmap bitmap = MainApp.getInstance().getImageLoader()
					.getCache(path, getThumbSize(), getThumbSize());
			Utils.logh(TAG, "has cached " + path + " bitmap: " + bitmap);
			if (bitmap != null) {
				if (callback != null)
					callback.imageLoad(iv, bitmap, sourcePath);
				else
					iv.setImageBitmap(bitmap);
				return;
			}
		}

		iv.setImageResource(R.drawable.default_img_gray);

		final String cachePath = path;
		new Thread() {
			Bitmap thumb;
			// Set when the anonymous thread is constructed, on the caller's thread before start,
			// so it captures the value this call has just put in isThumbPath.
			boolean useThumb = isThumbPath;

			public void run() {
				try {
					if (useThumb) {
						thumb = BitmapFactory.decodeFile(thumbPath);
						// hacker 直接取的thumb, 如果取失败改为取sourcePath
						if (thumb == null) {
							useThumb = false;
							thumb = FileUtils.getSmallBitmap(sourcePath,
									useThumb ? 0 : 256, useThumb ? 0 : 256);
						}
					} else {
						// 取sourcePath
						thumb = FileUtils.getSmallBitmap(sourcePath,
								useThumb ? 0 : 256, useThumb ? 0 : 256);
					}
				} catch (Exception e) {

				}
				Utils.logw(TAG, "-------thumb------" + thumb + " isThumbPath: "
						+ useThumb);
				// Stored under cachePath, which is the thumbnail path whenever one was given, even
				// after a fallback decode; e.g. if thumb "a" fails and source "b" decodes, b's
				// bitmap is cached as ("a", 256).
				put(cachePath, thumb, useThumb ? 0 : 256);

				if (callback != null) {
					// The callback gets sourcePath as params[0], which the adapters compare with
					// the view tag, and it may get a null bitmap.
					h.post(new Runnable() {

						@Override
						public void run() {
							callback.imageLoad(iv, thumb, sourcePath);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * displayBmp passes sourcePath as the only element of params, both on a cache hit and after a
	 * decode.
	 */
	public interface ImageCallback {
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params);
	}

}
