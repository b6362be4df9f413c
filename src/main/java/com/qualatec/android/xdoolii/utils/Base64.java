package com.qualatec.android.xdoolii.utils;

/**
 * Base64 as the server reads it: the standard alphabet with "=" padding and no line breaks.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
