/*
 * Sends a message into the thread identified by mobileMsgId and reads back that thread's entries
 * from "LISTB". It stores them in reverse server order. The getter returns an empty list when
 * nothing was parsed.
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

import org.json.JSONObject;

/**
 * 留言详情
 *
 */
public class SendMobileMessageDetail extends ExtendsRequest {
	public SendMobileMessageDetail(Context context, String receiverId, String content, int msgId) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("senderId", getOperatorId());
		param.put("receiverId", receiverId);
		param.put("content", content);
		param.put("mobileMsgId", msgId);
		this.paramStr = paramToString(param);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("sendMobileMessageDetail.do", paramStr);
	}

    /**
     * Null until parseBody parses a list.
     */
    private List<SmsDetailData> smsDetailDataList;
    @Override
    public int parseBody(InputStream body) {
        try {
            JSONObject jObj = getJsonObject(body);

            smsDetailDataList = JsonUtils.fromJson(jObj.optString("LISTB"), new TypeToken<List<SmsDetailData>>(){}.getType());
            // Reverses in place only when a list was parsed, so server order [a, b, c] becomes [c,
            // b, a].
            if (smsDetailDataList != null) {
                Collections.reverse(smsDetailDataList);
            }
            return this.getResultNumber(jObj);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return T_RESULT_EX_JSON_EXC;
    }

    /**
     * 可能网络不成功时，返回null值，所以要判断
     */
    public List<SmsDetailData> getSmsDetailDatas() {
        // Returns an empty new list instead of null, so callers need no null check.
        return null == smsDetailDataList ? new ArrayList<SmsDetailData>() : smsDetailDataList;
    }


}
