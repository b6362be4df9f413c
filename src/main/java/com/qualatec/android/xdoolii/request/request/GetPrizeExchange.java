/*
 * Fetches the prizes that the current company offers for exchange, for the given page. parseBody
 * decodes the LISTB array into the inherited listData field. It returns the server result code, or
 * T_RESULT_EX_JSON_EXC when the body is not valid JSON.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.PrizeExchangeData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPrizeExchange extends ExtendsRequest {

    public GetPrizeExchange(Context context,int page) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("cid", getCompanyId());
        // Integer.MAX_VALUE, which is 2147483647, is sent as the page size to ask for every prize
        // in one page. The page number is still passed along.
        param.put("pageSize", Integer.MAX_VALUE);
        param.put("page", page);
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getPrizes.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The list is stored in listData before the result code is read, so it is kept even
            // when the code signals failure.
            listData = JsonUtils.fromJson(jo.optString("LISTB"), new TypeToken<List<PrizeExchangeData>>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }
}
