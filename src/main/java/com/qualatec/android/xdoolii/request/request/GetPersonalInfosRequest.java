/*
 * Fetches one page-sized list of personal entries for the given id, on behalf of the current
 * operator. The constructor builds the query string once, and parseBody stores the decoded LISTB
 * array in the inherited listData field. parseBody returns the server result code, or
 * T_RESULT_EX_JSON_EXC on bad JSON.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.RelationData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPersonalInfosRequest extends ExtendsRequest {

    public GetPersonalInfosRequest(Context context, int id) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("id", id);
        // The operator id goes under the key operatorId here, not oid. No page number is sent,
        // only the page size.
        param.put("operatorId", getOperatorId());
        param.put("pageSize", getPageSize());
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getPersonalInfos.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The list goes into listData from the base class rather than a field of its own, and
            // is stored before the result code is read.
            listData = JsonUtils.fromJson(jo.optString("LISTB"), new TypeToken<List<RelationData>>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }
}
