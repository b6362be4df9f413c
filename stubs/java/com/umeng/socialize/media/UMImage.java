package com.umeng.socialize.media;

import android.content.Context;

/** Stand-in for Umeng share's UMImage (not served): an image given as a drawable resource. */
public class UMImage {

	public UMImage(Context context, int resId) {
	}
}
