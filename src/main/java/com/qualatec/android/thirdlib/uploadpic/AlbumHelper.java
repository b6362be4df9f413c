package com.qualatec.android.thirdlib.uploadpic;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's pictures from MediaStore, newest first, as one ImageBucket per album. getAllPic
 * hands out the same ImageItem instances as the buckets, so a selection shows in both. The lists
 * are built once and rebuilt after resetHasBuildImagesBucketList.
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private Context context;
	private volatile boolean hasBuildImagesBucketList = false;
	private final List<ImageBucket> bucketList = new ArrayList<ImageBucket>();
	private final List<ImageItem> allPic = new ArrayList<ImageItem>();

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * @param refresh true to read MediaStore again even when the lists are built
	 */
	public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		return new ArrayList<ImageBucket>(bucketList);
	}

	public synchronized List<ImageItem> getAllPic() {
		if (!hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		return new ArrayList<ImageItem>(allPic);
	}

	public synchronized void resetSelectStatus() {
		for (ImageItem item : allPic) {
			item.isSelected = false;
		}
	}

	/** Marks the lists stale, e.g. after a picture was added or deleted. */
	public void resetHasBuildImagesBucketList() {
		hasBuildImagesBucketList = false;
	}

	private void buildImagesBucketList() {
		bucketList.clear();
		allPic.clear();
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = context == null ? null : context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(1);
					if (path == null) {
						continue;
					}
					ImageItem item = new ImageItem();
					item.imageId = cursor.getString(0);
					item.imagePath = path;
					String bucketId = cursor.getString(2);
					ImageBucket bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = cursor.getString(3);
						bucket.imageList = new ArrayList<ImageItem>();
						buckets.put(bucketId, bucket);
					}
					bucket.imageList.add(item);
					bucket.count++;
					allPic.add(item);
				}
			} finally {
				cursor.close();
			}
		}
		bucketList.addAll(buckets.values());
		hasBuildImagesBucketList = true;
	}
}
