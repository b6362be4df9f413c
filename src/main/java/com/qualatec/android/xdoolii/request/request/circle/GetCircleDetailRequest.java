/*
 * Fetches one circle entry's detail. The constructor packs the operator id and entry id into the
 * inherited paramStr, and getRequestUrl names getCircleDetail.do. parseBody turns the response's
 * OB object into a CircleInfoData, which is read later through getCircleInfoData.
 */
package com.qualatec.android.xdoolii.request.request.circle;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCircleDetailRequest extends ExtendsRequest {
    private CircleInfoData circleInfoData;

    /**
     * @param id
     *            choose id
     */
    public GetCircleDetailRequest(Context context, int id) {
        super(context);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("operatorId", getOperatorId());
        params.put("id", id);
        paramStr = paramToString(params);
    }

    @Override
    public int parseBody(InputStream is) {
        int requestResult;
        JSONObject jo;
        try {
            jo = getJsonObject(is);
            // OB is parsed before the result code is read, so a response with a failing code can
            // still leave detail data behind.
            circleInfoData = JsonUtils.fromJson(jo.optString("OB"), new TypeToken<CircleInfoData>() {}.getType());
            requestResult = getResultNumber(jo);
        }
        catch (JSONException e) {
            e.printStackTrace();
            requestResult = T_RESULT_EX_JSON_EXC;
        }

        return requestResult;
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getCircleDetail.do", paramStr);
    }

    public CircleInfoData getCircleInfoData() {
        // Callers never see null: until a parse has set the field, each call hands out a new empty
        // CircleInfoData that is not stored, so changes to it are lost.
        return circleInfoData == null ? new CircleInfoData() : circleInfoData;
    }

}
