/*
 * Reads bbsId from the push's extra map after the base constructor runs; a missing key leaves it
 * null, which toString prints as null.
 */
package com.qualatec.android.xdoolii.umeng.entity;

import java.util.Map;

/**
 * A new announcement; bbsId names it when sent.
 */
public class AnnouncePushData extends PushData {

	private static final long serialVersionUID = 1L;

	private String bbsId;

	public AnnouncePushData(Map<String, String> extra) {
		super(extra);
		bbsId = extra.get("bbsId");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AnnouncePushData [bbsId=").append(bbsId).append(", title=").append(title)
		.append(", content=").append(content).append(", type=").append(type).append("]");
		return builder.toString();
	}
}
