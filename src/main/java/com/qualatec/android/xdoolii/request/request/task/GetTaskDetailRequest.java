/*
 * Fetches the detail of one event task, which is sent along with a password. The constructor packs
 * the operator id, the task id and the encoded password, and getRequestUrl targets
 * getEventTaskDetail.do. parseBody maps OB onto a TaskDetailData, which is read through
 * getTaskDetailData.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.task.TaskDetailData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.utils.Base64;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTaskDetailRequest extends ExtendsRequest {
    private String param;
    private TaskDetailData data;

    /**
     * @param eventTaskId 任务ID
     * @param password 密码
     */
    public GetTaskDetailRequest(Context context, int eventTaskId, String password) {
        super(context);
        HashMap<String, Object> params = new HashMap<>();
        params.put("oid", getOperatorId());
        params.put("eventTaskId", eventTaskId);
        // password must not be null because getBytes is called on it; its bytes, taken in the
        // platform default charset, go through the project's Base64 helper before being sent.
        params.put("password", Base64.encode(password.getBytes()));

        param = paramToString(params);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getEventTaskDetail.do", param);
    }

    @Override
    public int parseBody(InputStream is) {
        int requestResult;
        JSONObject jo;
        try {
            jo = getJsonObject(is);
            requestResult = getResultNumber(jo);

            // Parsed after the result code but whatever that code is, so data can be set even by a
            // response that is not OK.
            data = JsonUtils.fromJson(jo.optString("OB"), new TypeToken<TaskDetailData>() {}.getType());
        } catch (JSONException e) {
            e.printStackTrace();
            requestResult = T_RESULT_EX_JSON_EXC;
        }
        return requestResult;
    }

    public TaskDetailData getTaskDetailData() {

        // Never null for callers: until a parse has set data, a new empty TaskDetailData is
        // returned each time and is not stored.
        return data == null ? new TaskDetailData() : data;
    }

}
