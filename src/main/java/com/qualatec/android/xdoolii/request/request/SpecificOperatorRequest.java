/*
 * Fetches a list of colleagues for directed sending, filtered by a list kind (RequestType) and a
 * period (QueryType), and parses "LISTB" into MyFriendData items in the inherited listData. Both
 * enums contribute only their integer codes, sent as "type" and "dateType" along with the operator
 * and company ids.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.MyFriendData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 定向收送，获取同事列表
 * 
 *
 */
public class SpecificOperatorRequest extends ExtendsRequest {
	
	/**
	 * Codes 0 through 6, sent as "type", choose which list of colleagues the server returns.
	 */
	public enum RequestType {
		TYPE_MY_ATTENTION (0),
		TYPE_MOST_RECV (1),
		TYPE_MOST_NEED (2),
		TYPE_NEW (3),
		TYPE_MOST_SEND (4),
		TYPE_NO_LOGIN (5),
		TYPE_NO_RESPECT (6);
		
		private int value;
		private RequestType(int value) { this.value = value;}
		protected int getTypeValue() { return value; }
	}

	/**
	 * Codes 0 through 2, sent as "dateType".
	 */
	public enum QueryType {
		ALL (0),
		MONTHLY (1),
		ATTENTION (2);
		
		private int value;
		private QueryType(int value) { this.value = value;}
		protected int getTypeValue() { return value; }
	}

	/**
	 * Defaults the period to ALL, so "dateType" is sent as 0.
	 */
	public SpecificOperatorRequest(Context context, RequestType type) {
		this(context, type, QueryType.ALL);
	}
	
	public SpecificOperatorRequest(Context context, RequestType type, QueryType queryType) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("oid", getOperatorId());
		param.put("cid", getCompanyId());
		param.put("type", type.getTypeValue());
		param.put("dateType", queryType.getTypeValue());
		this.paramStr = paramToString(param);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("getOpratorByType.do", paramStr);
	}

	@Override
	public int parseBody(InputStream body) {
		try {
			JSONObject jObj = getJsonObject(body);
			// Sets the inherited listData rather than a field of this class.
			listData = JsonUtils.fromJson(jObj.optString("LISTB"), new TypeToken<List<MyFriendData>>(){}.getType());
			return this.getResultNumber(jObj);
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		// Reached only when reading the body as JSON threw.
		return T_RESULT_EX_JSON_EXC;
	}

}
