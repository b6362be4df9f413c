/*
 * Builds the request that urges action on a task. The constructor packs the operator id, task id
 * and content into the inherited paramStr, and getRequestUrl pairs it with superviseEventTask.do.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.util.HashMap;

/**
 * 催办接口
 */
public class RemindTaskRequest extends ExtendsRequest {

	public RemindTaskRequest(Context mContext, int eventTaskId, String content) {
		super(mContext);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("oid", getOperatorId());
		map.put("eventTaskId", eventTaskId);
		map.put("content", content);
		paramStr = paramToString(map);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("superviseEventTask.do", paramStr);
	}

}
