/*
 * Sends a text message from the current operator, passing receiverId unchanged as "receiverIds"
 * together with the content, to sendMobileMessage.do.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

/**
 * 短信留言发送
 *
 */
public class SendMobileMessage extends ExtendsRequest {
	
	public SendMobileMessage(Context context, String receiverId, String content) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("senderId", getOperatorId());
		param.put("receiverIds", receiverId);
		param.put("content", content);
		this.paramStr = paramToString(param);
	}
	
	@Override
	public String getRequestUrl() {
		return getReqParam("sendMobileMessage.do", paramStr);
	}

}
