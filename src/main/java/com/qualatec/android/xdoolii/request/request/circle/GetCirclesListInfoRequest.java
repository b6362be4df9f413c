/*
 * Loads a list of circle entries. The constructor sends an id, the base page size and the number
 * of the chosen search type to getCircles.do, and parseBody fills the inherited listData from the
 * LISTB array.
 */
package com.qualatec.android.xdoolii.request.request.circle;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCirclesListInfoRequest extends ExtendsRequest {
	public GetCirclesListInfoRequest(Context context, int id,
                                     int taid, CirclesSearchType searchType) {
        super(context);

        HashMap<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("operatorId", getOperatorId());
        params.put("pageSize", getPageSize());
        // searchType must not be null, because its getTypeValue is called here.
        params.put("searchType", searchType.getTypeValue());

        // taid is only sent for the CIRCLES_SEARCH_TA type; for the other two types the argument
        // is ignored.
        if (searchType == CirclesSearchType.CIRCLES_SEARCH_TA) {
            params.put("taid", taid);
        }

        paramStr = paramToString(params);
	}

    @Override
    public String getRequestUrl() {
        return getReqParam("getCircles.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int requestResult;
        JSONObject jo;
        try {
            jo = getJsonObject(is);

            // LISTB is deserialized as a list of CircleInfoData into the inherited listData before
            // the result code is read, so the list is filled even when the code is not OK.
            listData = JsonUtils.fromJson(jo.optString("LISTB"),
                    new TypeToken<List<CircleInfoData>>() {}.getType());
            requestResult = getResultNumber(jo);
        }
        catch (JSONException e) {
            e.printStackTrace();
            requestResult = T_RESULT_EX_JSON_EXC;
        }
        return requestResult;
    }

    /**
     * Each constant carries the number sent as searchType: ALL is 0, MINE is 1 and TA is 2.
     */
    public enum CirclesSearchType {
        CIRCLES_SEARCH_ALL(0),
        CIRCLES_SEARCH_MINE(1),
        CIRCLES_SEARCH_TA(2);

        private int value;

        CirclesSearchType(int typeValue) {
            value = typeValue;
        }

        protected int getTypeValue() {
            return value;
        }

    }
}
