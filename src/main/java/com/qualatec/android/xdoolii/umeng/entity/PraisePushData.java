/*
 * Holds nothing beyond what the relation base class reads; toString spells out the relation type,
 * substance and circle ids next to the shared title, content and type.
 */
package com.qualatec.android.xdoolii.umeng.entity;

import java.util.Map;

/**
 * A praise on a substance or a circle post.
 */
public class PraisePushData extends RelationPushData {

	private static final long serialVersionUID = 1L;

	public PraisePushData(Map<String, String> extra) {
		super(extra);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PraisePushData [relationType=").append(getRelationType()).append(", substanceId=")
		.append(getSubstanceId()).append(", circleId=").append(getCircleId()).append(", title=").append(title)
		.append(", content=").append(content).append(", type=").append(type).append("]");
		return builder.toString();
	}
}
