/*
 * Serializable record of one image: an id, thumbnail and full paths, and the grid selection flag.
 */
package com.qualatec.android.thirdlib.uploadpic;

import java.io.Serializable;

public class ImageItem implements Serializable {
	
	private static final long serialVersionUID = 4348042424279562458L;
	
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
