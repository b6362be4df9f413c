/*
 * Two string constants for response tags, usable unqualified by implementing classes.
 */
package com.qualatec.android.xdoolii.request.param;

public interface RequestVarRspTag {

	public static final String TAG_RSP_OBJECT = "OB";
	public static final String TAG_RSP_LIST = "LISTB";
}
