/*
 * Builds the deleteMobileMessageDetailList.do request, which sends the current operator id and the
 * given message id string under mobileMessageIds; the inherited parseBody returns the server's
 * result number.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

/**
 * 删除消息请求<br>
 * <code>
 *     String url = new DeleteMobileMessageDetailList(context, mobileMessageId).getRequestUrl()
 * </code>
 */
public class DeleteMobileMessageDetailList extends ExtendsRequest {

    public DeleteMobileMessageDetailList(Context context, String mobileMessageId) {
        super(context);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("oid", getOperatorId());
        // The string is sent as given, without splitting or checking.
        map.put("mobileMessageIds", mobileMessageId);

        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("deleteMobileMessageDetailList.do", paramStr);
    }
}
