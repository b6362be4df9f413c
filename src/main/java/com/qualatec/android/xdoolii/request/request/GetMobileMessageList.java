/*
 * Fetches the list of message conversations for the current operator, sending only the operator
 * id. parseBody maps the LISTB array into a private list and returns the server result code, or
 * T_RESULT_EX_JSON_EXC when the body is not valid JSON. getSmsConversationDataListData is meant to
 * be called after parsing and falls back to an empty list.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.SmsConversationData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMobileMessageList extends ExtendsRequest {

    private ArrayList<SmsConversationData> smsConversationDataList;

    public GetMobileMessageList(Context context) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("oid", getOperatorId());
        paramStr = paramToString(param);
    }


    @Override
    public String getRequestUrl() {
        return getReqParam("getMobileMessageList.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // optString gives a default instead of throwing when LISTB is missing. The list is
            // stored before the result code is read, so it is kept even when that code signals
            // failure.
            smsConversationDataList = JsonUtils.fromJson(jo.optString("LISTB"), new TypeToken<List<SmsConversationData>>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }

    /**
     * Returns the stored list, or a fresh empty list on each call when none was parsed.
     */
    public ArrayList<SmsConversationData> getSmsConversationDataListData() {
        return smsConversationDataList != null ? smsConversationDataList : new ArrayList<SmsConversationData>();
    }
}
