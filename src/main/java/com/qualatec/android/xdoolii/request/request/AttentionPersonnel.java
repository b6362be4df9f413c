/*
 * Builds the request that adds or removes a followed person: the constructor packs operator id,
 * company id, the target id and the numeric type into a parameter string, and getRequestUrl turns
 * it into the encoded attentionPersonnel.do address. The response is checked by the inherited
 * parseBody.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

/**
 * 关注人员请求
 */
public class AttentionPersonnel extends ExtendsRequest {
    /**
     * Kept in its own field instead of the inherited paramStr, which this class leaves null.
     */
    private String param;

    public AttentionPersonnel(Context context, String taid, AttentionType type) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("oid", getOperatorId());
        map.put("cid", getCompanyId());
        map.put("taid", taid);
        map.put("type", type.getTypeValue());
        param = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("attentionPersonnel.do", param);
    }

    public enum AttentionType {
        ATTENTION_CANCEL(0),
        ATTENTION_ADD(1);

        private int value;

        private AttentionType(int value) {
            this.value = value;
        }

        protected int getTypeValue() {
            return value;
        }
    }
}
