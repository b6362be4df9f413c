/*
 * Fetches a rank list for the given operator and parses "LISTB" into ReceiveStatisticsData items.
 * The getter hides a missing list by returning an empty one, so callers can read it after a failed
 * request.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.ReceiveStatisticsData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReceiveForLabelRankList extends ExtendsRequest {

	/**
	 * Uses the operator id passed in, not the current operator's id that other requests send.
	 */
	public ReceiveForLabelRankList(Context context, int operatorId) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("operatorId", operatorId);
		this.paramStr = paramToString(param);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("receiveForLabelRankList.do", paramStr);
	}
    /**
     * Stays null until parseBody succeeds in parsing, and can stay null if "LISTB" yields nothing.
     */
    private ArrayList<ReceiveStatisticsData> receiveStatisticsDataList;

    @Override
    public int parseBody(InputStream body) {
        try {
            JSONObject jObj = getJsonObject(body);

            // Assigning to an ArrayList field works because Gson builds an ArrayList for a List
            // type.
            receiveStatisticsDataList = JsonUtils.fromJson(jObj.optString("LISTB"), new TypeToken<List<ReceiveStatisticsData>>(){}.getType());

            return this.getResultNumber(jObj);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return T_RESULT_EX_JSON_EXC;
    }

    /**
     * 可能网络不成功时，返回null值，所以要判断
     */
    public ArrayList<ReceiveStatisticsData> getReceiveStatisticsListData() {
        // An empty new list replaces null, so callers can iterate without a null check.
        return null == receiveStatisticsDataList ? new ArrayList<ReceiveStatisticsData>() : receiveStatisticsDataList;
    }
}
