/*
 * Plain holder for one album: its name, its images and the image count it displays.
 */
package com.qualatec.android.thirdlib.uploadpic;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;

}
