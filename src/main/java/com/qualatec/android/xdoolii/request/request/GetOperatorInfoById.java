/*
 * Fetches one operator's profile, identified by taid, for the current operator. parseBody maps the
 * OB object into a private field and returns the server result code, or T_RESULT_EX_JSON_EXC on
 * bad JSON. getOperatorInfoData is meant to be used after parsing and returns a placeholder object
 * when nothing was parsed.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.OperatorInfoData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOperatorInfoById extends ExtendsRequest {

    private OperatorInfoData operatorInfoData;

    public GetOperatorInfoById(Context context, int taid) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("oid", getOperatorId());
        param.put("taid", taid);
        paramStr = paramToString(param);
    }

    /**
     * When nothing was parsed, a new empty OperatorInfoData is created on each call. Changes made
     * to it are therefore not kept.
     */
    public OperatorInfoData getOperatorInfoData() {
        return operatorInfoData != null ? operatorInfoData : new OperatorInfoData();
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The profile is stored before the result code is read, so it is kept even when the
            // code signals failure.
            operatorInfoData = JsonUtils.fromJson(jo.optString("OB"), new TypeToken<OperatorInfoData>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getOperatorInfoById.do", paramStr);
    }
}
