package cn.gl.lib.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.gl.lib.utils.BaseFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for cn.gl.lib.img.LocalMemory (served nowhere): reads local image files as
 * BitmapDrawables and saves bitmaps as JPEG files.
 */
public class LocalMemory {

	/** The file decoded at about w x h; null for a null or missing path. */
	public Drawable getDrawable(String path, Context context, int w, int h) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return toDrawable(context, BaseFileUtils.getSmallBitmap(path, w, h));
	}

	/** The file decoded whole; null for a null or missing path. */
	public Drawable getDrawable(Context context, String path) {
		return getDrawable(path, context, 0, 0);
	}

	private Drawable toDrawable(Context context, Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	public boolean saveBitmap(Bitmap bitmap, String path) {
		return saveBitmap(bitmap, path, 100);
	}

	/** Writes the bitmap as a JPEG to path, replacing any file there; a null path does nothing. */
	public boolean saveBitmap(Bitmap bitmap, String path, int quality) {
		if (bitmap == null || path == null) {
			return false;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			return false;
		}
	}
}
