/*
 * Builds the request that finishes a task. The constructor packs the operator id, task id and
 * content into a parameter string kept in a field, and getRequestUrl pairs that string with
 * overEventTask.do.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.util.HashMap;

/**
 * 完成任务接口
 */
public class OverTaskRequest extends ExtendsRequest {
	
	private String param;

	public OverTaskRequest(Context mContext, int eventTaskId, String content) {
		super(mContext);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("oid", getOperatorId());
		map.put("eventTaskId", eventTaskId);
		map.put("content", content);
		param = paramToString(map);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("overEventTask.do", param);
	}

}
