/*
 * Creates an event task: the constructor copies every field of an AddTaskParamsData, plus the
 * operator and company ids, into paramStr, and getRequestUrl sends them to addEventTask.do.
 */
package com.qualatec.android.xdoolii.request.request.task;

import android.content.Context;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.util.HashMap;

public class AddTaskRequest extends ExtendsRequest {

    public AddTaskRequest(Context context, AddTaskParamsData data) {
        super(context);
        // data must not be null, since each of its fields is read here; the executor and report id
        // strings are passed on unchanged.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("oid", getOperatorId());
        params.put("cid", getCompanyId());
        params.put("executorIds", data.executorIds);
        params.put("type", data.type);
        params.put("title", data.title);
        params.put("content", data.content);
        params.put("startTime", data.startTime);
        params.put("endTime", data.endTime);
        params.put("remindTime", data.remindTime);
        // The boolean goes out as an int: 1 when encrypted and 0 otherwise.
        params.put("isEncrypt", data.isEncrypt ? 1 : 0);
        params.put("reportIds", data.reportIds);
        paramStr = paramToString(params);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("addEventTask.do", paramStr);
    }

}
