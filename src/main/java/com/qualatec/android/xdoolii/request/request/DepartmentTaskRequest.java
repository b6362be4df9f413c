package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.DepartmentTaskData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the departemtn task data
 */
public final class DepartmentTaskRequest extends ExtendsRequest {
    private DepartmentTaskData data;

    /**
     * Get the departemtn task list data
     */
    public DepartmentTaskRequest(Context context) {
        super(context);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("oid", getOperatorId());

        paramStr = paramToString(map);
    }

    /**
     * @return the Service address
     */
    @Override
    public String getRequestUrl() {
        return getReqParam("getDepartmentTask.do", paramStr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jso = getJsonObject(is);
            // Separate the Departmenttask list data
            String dataString = jso.optString("OB");
            data = JsonUtils.fromJson(dataString, new TypeToken<DepartmentTaskData>() {
            }.getType());

            // get the result head ( RI - error info, RN - error id)
            return getResultNumber(jso);
        } catch (JSONException e) {
            e.printStackTrace();
            // 95 is the parse-failure code, the same one the base parseBody uses.
            return T_RESULT_EX_JSON_EXC;
        }
    }

    /**
     * Never returns null: falls back to an empty object when parsing produced nothing.
     */
    public DepartmentTaskData getDepartmentTaskData() {
        return data != null ? data : new DepartmentTaskData();
    }
}
