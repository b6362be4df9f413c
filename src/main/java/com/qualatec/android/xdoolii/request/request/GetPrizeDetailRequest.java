/*
 * Fetches one prize by its id and keeps it as a PrizeExchangeData. The request carries only
 * prizeId, with no operator or company id. parseBody maps the OB object and returns the server
 * result code, or T_RESULT_EX_JSON_EXC on bad JSON, and getPrizeDetail reads the prize back.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.PrizeExchangeData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPrizeDetailRequest extends ExtendsRequest {

    private PrizeExchangeData mData;

    public GetPrizeDetailRequest(Context context, long prizeId) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("prizeId", prizeId);
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getPrizeById.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The prize is stored before the result code is read, so it is kept even when the code
            // signals failure.
            mData = JsonUtils.fromJson(jo.optString("OB"), new TypeToken<PrizeExchangeData>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }

    public PrizeExchangeData getPrizeDetail() {
        // Returns a new empty PrizeExchangeData on each call when nothing was parsed, so callers
        // never get null.
        return mData != null ? mData : new PrizeExchangeData();
    }
}
