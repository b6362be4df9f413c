/*
 * Fetches one page of all prize-conversion records for the current operator, using the base class
 * page size. parseBody decodes the LISTB array into the inherited listData field. It returns the
 * server result code, or T_RESULT_EX_JSON_EXC when the body is not valid JSON.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.PrizeAllNoteData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPrizeNotesAllRequest extends ExtendsRequest {


    public GetPrizeNotesAllRequest(Context context, int page) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("oid", getOperatorId());
        param.put("page", page);
        param.put("pageSize", getPageSize());
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getAllConvertPrizes.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The records are stored before the result code is read, so they are kept even when
            // the code signals failure.
            listData = JsonUtils.fromJson(jo.optString("LISTB"), new TypeToken<List<PrizeAllNoteData>>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }
}
