/*
 * Requests one page of transaction records, picks one of two server endpoints by search type, then
 * parses the returned list and may refresh the cached user balance. The constructor serializes
 * every parameter into paramStr once. getRequestUrl and parseBody later read the searchType and
 * taId saved there. The balance sync runs only for searches other than DEPART and only when no
 * taid filter was given.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;
import android.content.Intent;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GetTransactListInfo extends ExtendsRequest {

	/**
	 * Each constant carries the integer code sent as "searchType". DEPART (10) is never sent;
	 * instead it switches the request to the distribution endpoint.
	 */
	public enum SearchTypeTransact {
		TRANSACT_SEARCH_TYPE_ALL (0),
		TRANSACT_SEARCH_TYPE_MINE (1),
		TRANSACT_SEARCH_TYPE_FS (2),
		TRANSACT_SEARCH_TYPE_SEND(5),
		TRANSACT_SEARCH_TYPE_RECEIVE(6),
		TRANSACT_SEARCH_TYPE_DEPART(10);

		private int value;
		private SearchTypeTransact(int v) {
			value = v;
		}

		protected int getTypeValue() {
			return value;
		}
		
		/**
		 * Compares by code value, so it is true only for TRANSACT_SEARCH_TYPE_DEPART.
		 */
		protected boolean isDepartType() {
			return value == TRANSACT_SEARCH_TYPE_DEPART.getTypeValue();
		}
	}
	
	private SearchTypeTransact searchType;
	/**
	 * -1 means no taid filter. parseBody checks this to decide whether the returned balance may
	 * overwrite the cached one.
	 */
	private int taId = -1;
	public GetTransactListInfo(Context context, int infoId, SearchTypeTransact searchType, int taId) {
		super(context);
		this.searchType = searchType;
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("cid", getCompanyId());
		param.put("oid", getOperatorId());
		param.put("id", infoId);
		param.put("pageSize", getPageSize());
		// A DEPART search leaves out searchType because its endpoint already selects that data.
		if (!searchType.isDepartType()) {
			param.put("searchType", searchType.getTypeValue());
		}
		// -1 is the sentinel for "no taid", so that value is neither sent nor stored.
		if (-1 != taId) {
			param.put("taid", taId);
			this.taId = taId;
		}
		this.paramStr = paramToString(param);
	}

	@Override
	public String getRequestUrl() {
		return searchType.isDepartType() ? getReqParam("getDistributionInfosV45.do", paramStr)
						: getReqParam("getAllGiftMessageV45.do", paramStr);
	}

	@Override
	public int parseBody(InputStream body) {
		try {
			JSONObject jObj = getJsonObject(body);

			// Fills the inherited listData from the JSON text under "LISTB".
			listData = JsonUtils.fromJson(jObj.optString("LISTB"), new TypeToken<List<TransactionInfoData>>(){}.getType());
			// A missing "balance" yields -1, which the check below treats as absent.
			int balance = jObj.optInt("balance", -1);
			if (!searchType.isDepartType()) {
				// Writes BL and broadcasts only when the balance changed. For example, a cached
				// 100 and a server value of 120 sets 120 and sends the broadcast, while a server
				// value of 100 does nothing.
				if (-1 == taId && -1 != balance && 
						MainApp.getInstance().getGlobalData().getUserData().getBL() != balance) {
					MainApp.getInstance().getGlobalData().getUserData().setBL(balance);
					context.sendBroadcast(new Intent("tuanduibao.action.currency.UPDATE_CURRENCY_DIRECTLY"));
				}
			}
			return this.getResultNumber(jObj);

		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		// Reached only when reading the body as JSON threw.
		return T_RESULT_EX_JSON_EXC;
	}

}
