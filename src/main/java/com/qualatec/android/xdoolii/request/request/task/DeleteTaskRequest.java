/*
 * Deletes one event task by id for the current operator; the id and the operator id, keyed oid,
 * are packed in the constructor and sent to deleteEventTask.do through getRequestUrl.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.util.HashMap;

public class DeleteTaskRequest extends ExtendsRequest {

	/**
	 * @param eventTaskId
	 *            任务ID
	 */
	public DeleteTaskRequest(Context context, int eventTaskId) {
		super(context);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("oid", getOperatorId());
		params.put("eventTaskId", eventTaskId);
		paramStr = paramToString(params);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("deleteEventTask.do", paramStr);
	}

}
