/*
 * Sends a like from the current operator for praisedId, with the target kind encoded as a type
 * code, to setPraise.do.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

/**
 * 点赞
 *
 */
public class SetPraise extends ExtendsRequest {
	
	/**
	 * The code sent as "type": 0 for PRAISE_SUBSTANCE, 1 for PRAISE_CIRCLE.
	 */
	public enum PraiseType {
		PRAISE_SUBSTANCE (0),
		PRAISE_CIRCLE (1);
		
		private int value;
		private PraiseType(int value) { this.value = value;}
		protected int getTypeValue() { return value; }
	}

	public SetPraise(Context context, int praisedId, PraiseType type) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("oid", getOperatorId());
		param.put("praisedId", praisedId);
		param.put("type", type.getTypeValue());
		this.paramStr = paramToString(param);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("setPraise.do", paramStr);
	}

}
