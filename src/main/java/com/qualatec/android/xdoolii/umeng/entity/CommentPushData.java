/*
 * Adds no fields of its own; the relation type and ids come from base-class getters, and toString
 * lists them with title, content and type, as in the active receiver's log line.
 */
package com.qualatec.android.xdoolii.umeng.entity;

import java.util.Map;

/**
 * A comment or reply on a substance or a circle post.
 */
public class CommentPushData extends RelationPushData {

	private static final long serialVersionUID = 1L;

	public CommentPushData(Map<String, String> extra) {
		super(extra);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CommentPushData [relationType=").append(getRelationType()).append(", substanceId=")
		.append(getSubstanceId()).append(", circleId=").append(getCircleId()).append(", title=").append(title)
		.append(", content=").append(content).append(", type=").append(type).append("]");
		return builder.toString();
	}
}
