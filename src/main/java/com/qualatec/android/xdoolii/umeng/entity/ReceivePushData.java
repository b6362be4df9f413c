/*
 * Parses substanceId from the extra map as an int in the constructor, so a missing or non-numeric
 * value throws NumberFormatException and no object is built; for example "42" gives 42.
 */
package com.qualatec.android.xdoolii.umeng.entity;

import java.util.Map;

/**
 * A received or distributed substance; substanceId names it.
 */
public class ReceivePushData extends PushData {

	private static final long serialVersionUID = 1L;

	private int substanceId;

	public ReceivePushData(Map<String, String> extra) {
		super(extra);
		substanceId = Integer.parseInt(extra.get("substanceId"));
	}

	public int getSubstanceId() {
		return substanceId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ReceivePushData [substanceId=").append(substanceId).append(", title=").append(title)
		.append(", content=").append(content).append(", type=").append(type).append("]");
		return builder.toString();
	}
}
