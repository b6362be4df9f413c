/*
 * Marks an event task complete for the current operator: the operator id under oid, the task id
 * and the content text are packed once in the constructor and sent to completeEventTask.do.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.util.HashMap;

public class CompleteTaskRequest extends ExtendsRequest {

	/**
	 * @param eventTaskId 任务ID
	 */
	public CompleteTaskRequest(Context context, int eventTaskId, String content) {
		super(context);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("oid", getOperatorId());
		params.put("eventTaskId", eventTaskId);
		params.put("content", content);
		paramStr = paramToString(params);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("completeEventTask.do", paramStr);
	}

}
