package cn.gl.lib.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for cn.gl.lib.utils.BaseFileUtils (served nowhere): path, file and bitmap helpers the
 * app calls through utils.FileUtils.
 */
public class BaseFileUtils {

	/** Joins the parts with "/" and no doubled separator; null when the first part is null. */
	public static String getFilePathName(String... parts) {
		if (parts.length == 0 || parts[0] == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i] == null ? "" : parts[i];
			boolean endSep = sb.length() > 0 && sb.charAt(sb.length() - 1) == '/';
			boolean startSep = part.startsWith("/");
			if (endSep && startSep) {
				sb.append(part.substring(1));
			} else if (endSep || startSep) {
				sb.append(part);
			} else {
				sb.append('/').append(part);
			}
		}
		return sb.toString();
	}

	/** True when the folder exists or was made; false for null or failure. */
	public static boolean makeDirs(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Deletes a folder and all it holds; null or missing does nothing. */
	public static boolean deleteDir(String path) {
		return path != null && deleteTree(new File(path));
	}

	private static boolean deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		return file.delete();
	}

	/** Deletes a file, or a folder and all it holds (the caches trim whole folders: send/big, membership/<id>). */
	public static boolean deleteFile(File file) {
		return file != null && file.exists() && deleteTree(file);
	}

	/** Bytes of a file, or of every file under a folder. */
	public static long getFileSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFileSize(child);
			}
		}
		return size;
	}

	public static boolean externalExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The image decoded at about reqW x reqH (never smaller); null when it can't be read. */
	public static Bitmap getSmallBitmap(String path, int reqW, int reqH) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqW, reqH);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The largest power of two that keeps both sides at or above the requested size. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
		int sample = 1;
		if (reqW <= 0 || reqH <= 0) {
			return sample;
		}
		while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
			sample *= 2;
		}
		return sample;
	}

	/** File path of a picked image: a file:// Uri's path, or MediaStore's DATA for content://. */
	public static String getMediaImagePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The EXIF rotation of a JPEG in degrees; 0 when none. */
	public static int getExifOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** The bitmap turned by the given degrees. */
	public static Bitmap getExifBitmap(Bitmap bitmap, int degrees) {
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}
}
