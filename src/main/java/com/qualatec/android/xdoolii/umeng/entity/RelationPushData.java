/*
 * A push message that points at a changed item, either a substance or a circle. The relationType
 * key of the extra map chooses which, and only the id for that kind is parsed and stored.
 */
package com.qualatec.android.xdoolii.umeng.entity;

import java.util.Map;

public class RelationPushData extends PushData {
	
	private static final long serialVersionUID = 1L;

	public static enum RelationType {TYPE_SUBSTANCE, TYPE_CIRCLE};
	
	private RelationType relationType;
	private int substanceId;
	private int circleId;
	
	public int getSubstanceId() {
		return substanceId;
	}

	public int getCircleId() {
		return circleId;
	}

	public RelationType getRelationType() {
		return relationType;
	}

	public RelationPushData(Map<String, String> extra) {
		super(extra);
		// relationType 0 reads substanceId, and 1 reads circleId. Any other number leaves
		// relationType null and both ids 0. The id that is not read always stays 0.
		int r = Integer.parseInt(extra.get("relationType"));
		switch (r) {
		case 0: { //物资变更
			relationType = RelationType.TYPE_SUBSTANCE;
			substanceId = Integer.parseInt(extra.get("substanceId"));
			break;
		}
		case 1: { //同事圈变更
			relationType = RelationType.TYPE_CIRCLE;
			circleId = Integer.parseInt(extra.get("circleId"));
			break;
		}
		}
	}
	
}
