/*
 * Builds the deleteMobileMessageList.do request, sending the current operator as oid and the
 * caller's string as oids. It adds no parsing of its own, so connectUrl returns the inherited
 * RN-based result.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

/**
 * 删除会话请求<br>
 * <code>
 *     String url = new DeleteMobileMessageList(context, oid).getRequestUrl();
 * </code>
 */
public class DeleteMobileMessageList extends ExtendsRequest {

    public DeleteMobileMessageList(Context context, String oid) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("oid", getOperatorId());
        map.put("oids", oid);

        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("deleteMobileMessageList.do", paramStr);
    }
}
