/*
 * Changes one push setting for the current operator. Both the setting type and its new value are
 * passed through as raw integers, and the value goes on the wire under the key "pushMsgStauts"
 * exactly as spelled.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

/**
 * 推送设置
 *
 */
public class SetPushMessageConfig extends ExtendsRequest {
	
	public SetPushMessageConfig(Context context, int type, int newValue) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("oid", getOperatorId());
		param.put("type", type);
		param.put("pushMsgStauts", newValue);
		this.paramStr = paramToString(param);
	}
	
	@Override
	public String getRequestUrl() {
		return getReqParam("setPushMessageConfig.do", paramStr);
	}

}
