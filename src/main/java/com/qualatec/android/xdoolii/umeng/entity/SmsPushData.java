/*
 * The constructor turns the senderId entry into an int with Integer.parseInt, so a null or
 * non-numeric entry throws NumberFormatException; for example "7" gives senderId 7.
 */
package com.qualatec.android.xdoolii.umeng.entity;

import java.util.Map;

/**
 * A private message; senderId names who sent it.
 */
public class SmsPushData extends PushData {

	private static final long serialVersionUID = 1L;

	private int senderId;

	public SmsPushData(Map<String, String> extra) {
		super(extra);
		senderId = Integer.parseInt(extra.get("senderId"));
	}

	public int getSenderId() {
		return senderId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SmsPushData [senderId=").append(senderId).append(", title=").append(title)
		.append(", content=").append(content).append(", type=").append(type).append("]");
		return builder.toString();
	}
}
