/*
 * Fetches the message details exchanged with one partner, identified by taid, for the current
 * operator. parseBody turns the LISTB array into a private list and reverses it. It then returns
 * the server result code, or T_RESULT_EX_JSON_EXC when the body is not valid JSON.
 * getSmsDetailListData hands the list to callers once the response has been parsed.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.SmsDetailData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMobileMessageDetailList extends ExtendsRequest {

    private ArrayList<SmsDetailData> smsDetailDataList;

    public GetMobileMessageDetailList(Context context, long taid) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("oid", getOperatorId());
        param.put("taid", taid);
        paramStr = paramToString(param);
    }


    @Override
    public String getRequestUrl() {
        return getReqParam("getMobileMessageDetailList.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The list is stored before the result code is read, so it is kept even when the code
            // signals failure.
            smsDetailDataList = JsonUtils.fromJson(jo.optString("LISTB"), new TypeToken<List<SmsDetailData>>() {
            }.getType());
            //翻转列表顺序
            if (smsDetailDataList != null) {
                // Reverses the list in place, so a server order [a, b, c] reaches callers as [c,
                // b, a]. The null check above skips this when fromJson yields no list.
                Collections.reverse(smsDetailDataList);
            }
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }

    /**
     * Returns the parsed list itself, or a new empty list on each call when nothing was parsed, so
     * callers never get null.
     */
    public ArrayList<SmsDetailData> getSmsDetailListData() {
        return smsDetailDataList != null ? smsDetailDataList : new ArrayList<SmsDetailData>();
    }
}
