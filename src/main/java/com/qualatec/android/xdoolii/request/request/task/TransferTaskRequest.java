/*
 * Builds the request that hands a task to another executor. The constructor packs the operator id,
 * task id, content and target executorId into paramStr, and getRequestUrl sends it to
 * shiftEventTask.do.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.util.HashMap;

/**
 * 移交任务接口
 */
public class TransferTaskRequest extends ExtendsRequest {

	public TransferTaskRequest(Context mContext, int eventTaskId, String content, String executorId) {
		super(mContext);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("oid", getOperatorId());
		map.put("eventTaskId", eventTaskId);
		map.put("content", content);
		map.put("executorId", executorId);
		paramStr = paramToString(map);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("shiftEventTask.do", paramStr);
	}

}
