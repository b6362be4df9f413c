/*
 * Records a prize exchange by sending the current operator id and the prize id to
 * saveConvertRecord.do. It has no parseBody of its own, so the base class handles the response.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

public class PrizeExchgSave extends ExtendsRequest {
	
	public PrizeExchgSave(Context context, long pid) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("oid", getOperatorId());
		param.put("pid", pid);
		this.paramStr = paramToString(param);
	}
	
	@Override
	public String getRequestUrl() {
		return getReqParam("saveConvertRecord.do", paramStr);
	}

}
