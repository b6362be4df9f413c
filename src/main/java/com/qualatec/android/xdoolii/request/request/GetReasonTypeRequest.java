/*
 * Fetches the details behind one reason label, identified by labelId, for the operator passed as
 * opId. parseBody decodes the LISTB array into a private list and returns the server result code,
 * or T_RESULT_EX_JSON_EXC on bad JSON. getReasonTypeDataList reads the list back and never returns
 * null.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.ReasonTypeData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetReasonTypeRequest extends ExtendsRequest {

    private ArrayList<ReasonTypeData> mDataList;

    public GetReasonTypeRequest(Context context, int labelId, int opId) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        // opId is sent under taid, the same key that GetReasonStatisticsRequest uses, so the
        // detail request matches its summary.
        param.put("taid", opId);
        param.put("labelId", labelId);
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getLabelClassifyStatisticsDetails.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The list is stored before the result code is read, so it is kept even when the code
            // signals failure.
            mDataList = JsonUtils.fromJson(jo.optString("LISTB"), new TypeToken<List<ReasonTypeData>>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }

    public ArrayList<ReasonTypeData> getReasonTypeDataList() {
        return mDataList != null ? mDataList : new ArrayList<ReasonTypeData>();
    }
}
