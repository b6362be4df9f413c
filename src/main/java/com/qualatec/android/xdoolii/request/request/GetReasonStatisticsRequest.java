/*
 * Fetches reason-label statistics for the person passed to the constructor and keeps them as a
 * list of ReasonStatisticsData. parseBody decodes the LISTB array and returns the server result
 * code, or T_RESULT_EX_JSON_EXC on bad JSON. getReasonStatisticsDataList reads the list back after
 * parsing.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.ReasonStatisticsData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReasonStatisticsRequest extends ExtendsRequest {

    private ArrayList<ReasonStatisticsData> mDataList;

    public GetReasonStatisticsRequest(Context context, int oid) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        // The constructor's oid argument is sent under the key taid, and no current-operator id is
        // added.
        param.put("taid", oid);
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getLabelClassifyStatistics.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The list is stored before the result code is read, so it is kept even when the code
            // signals failure.
            mDataList = JsonUtils.fromJson(jo.optString("LISTB"), new TypeToken<List<ReasonStatisticsData>>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }

    public ArrayList<ReasonStatisticsData> getReasonStatisticsDataList() {
        // Returns a fresh empty list on each call when nothing was parsed.
        return mDataList != null ? mDataList : new ArrayList<ReasonStatisticsData>();
    }

}
