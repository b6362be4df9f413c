/*
 * Fetches the current operator's accounts, which the server groups by day, and flattens them into
 * one list. Each group contributes a header entry that holds only its dayName, followed by that
 * group's accounts. The list is filled by parseBody, and getAccountDetailDataListData hands it out
 * afterwards. parseBody returns the server result code, or T_RESULT_EX_JSON_EXC on bad JSON.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.AccountDetailData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMyAccounts extends ExtendsRequest {

    private ArrayList<AccountDetailData> accountDetailDataList;

    public GetMyAccounts(Context context) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("oid", getOperatorId());
        paramStr = paramToString(param);
    }


    @Override
    public String getRequestUrl() {
        return getReqParam("getMyAccounts.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            // The result code is read first, so it is returned whether or not LISTB is present.
            int rn = getResultNumber(jo);
            JSONArray ja = jo.optJSONArray("LISTB");
            if (ja != null) {
                // A new list is built only when LISTB exists. Otherwise the field keeps whatever
                // value it already had.
                accountDetailDataList = new ArrayList<AccountDetailData>();
                int len = ja.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jol = ja.getJSONObject(i);
                    AccountDetailData timeData = new AccountDetailData();
                    timeData.setDayName(jol.optString("dayName"));
                    // For groups {Mon: [x, y]} and {Tue: [z]} the list becomes [Mon, x, y, Tue,
                    // z]. A group that fails isDayNameValid is dropped together with all its
                    // accounts.
                    if (timeData.isDayNameValid()) {
                        accountDetailDataList.add(timeData);
                        List<AccountDetailData> list = JsonUtils.fromJson(jol.optString("accountList"), new TypeToken<List<AccountDetailData>>() {
                        }.getType());
                        if (list != null) {
                            accountDetailDataList.addAll(list);
                        }
                    }
                }
            }
            return rn;
        } catch (JSONException e) {
            e.printStackTrace();
            // getJSONObject throws when an element of LISTB is not an object, and the whole parse
            // then yields this code.
            return T_RESULT_EX_JSON_EXC;
        }
    }

    public ArrayList<AccountDetailData> getAccountDetailDataListData() {
        // Returns a fresh empty list on each call when nothing was parsed.
        return accountDetailDataList != null ? accountDetailDataList : new ArrayList<AccountDetailData>();
    }
}
