/*
 * Builds the request for one task's process records and parses the list that comes back. The
 * constructor packs the operator id, task id, starting id and page size into a parameter string,
 * and getRequestUrl sends it to getEventTaskReportList.do. parseBody reads the result number and
 * turns the "LISTB" array into TaskRecords, and getListRecords hands that list to callers.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.task.TaskRecords;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取任务过程记录接口
 */
public class GetTaskProcessRecordsRequest extends ExtendsRequest {

	private String param;
	private ArrayList<TaskRecords> listRecords;
	
	public GetTaskProcessRecordsRequest(Context mContext, int eventTaskId, int maxId) {
		super(mContext);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("oid", getOperatorId());
		map.put("eventTaskId", eventTaskId);
		map.put("id", maxId);
		map.put("pageSize", getPageSize());
		param = paramToString(map);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("getEventTaskReportList.do", param);
	}
	
	@Override
	public int parseBody(InputStream input) {
		try {
			JSONObject object = getJsonObject(input);
			int result = getResultNumber(object);
			// The records are parsed only after the result number has been read, so a
			// JSONException from either step skips the list and leaves it unset.
			listRecords = JsonUtils.fromJson(object.optString("LISTB"), 
					new TypeToken<List<TaskRecords>>(){}.getType());
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when reading the JSON throws; callers get the shared JSON-error code
		// instead of a server result.
		return T_RESULT_EX_JSON_EXC;
	}
	
	public ArrayList<TaskRecords> getListRecords() {
		// Returns a new empty list when parsing never ran or gave null, so callers can iterate
		// without a null check.
		return listRecords == null ? new ArrayList<TaskRecords>() : listRecords;
	}

}
