/*
 * Asks for circle reminders for the current operator: only the operator id is sent to
 * getCircleRemind.do, and parseBody maps the OB object onto a RankData kept for
 * getNewCircleMember.
 */
package com.qualatec.android.xdoolii.request.request.circle;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.RankData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCircleRemindRequest extends ExtendsRequest {
	private RankData newCircleMember;
	
	public GetCircleRemindRequest(Context context) {
		super(context);
		
		HashMap<String, Object> params = new HashMap<>();
        params.put("operatorId", getOperatorId());

        paramStr = paramToString(params);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("getCircleRemind.do", paramStr);
	}

	@Override
	public int parseBody(InputStream is) {
		// The -1 start is overwritten on both paths, either by the server's result code or by
		// T_RESULT_EX_JSON_EXC when the body is not valid JSON.
		int resultnumber = -1;
		JSONObject jo;
        try {
        	jo = getJsonObject(is);
        	newCircleMember = JsonUtils.fromJson(jo.optString("OB"), new TypeToken<RankData>() {}.getType());
        	resultnumber = getResultNumber(jo);
        } catch (JSONException e) {
        	e.printStackTrace();
        	resultnumber = T_RESULT_EX_JSON_EXC;
        }
		return resultnumber;
	}
	
	/**
	 * Returns the field as is, unlike the detail requests' getters, so it is null until parseBody
	 * has assigned it.
	 */
	public RankData getNewCircleMember() {
		return newCircleMember;
	}

}
