/*
 * Builds the deletePersonalInfo.do request, which removes either one personal record or all of
 * them for the current operator. The constructor picks the parameters from the DeleteInfoType, and
 * parsing is inherited.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

/**
 * <code>
 *  String url = new DeleteMyRelativeRequest(context, id, DeleteInfoType.DELETE_ONE).getRequestUrl();
 * </code>
 */
public class DeleteMyRelativeRequest extends ExtendsRequest {

    public DeleteMyRelativeRequest(Context context, int id, DeleteInfoType type) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("operatorId", getOperatorId());
        // For DELETE_ALL the id argument is ignored and only operatorId and type 1 are sent;
        // DELETE_ONE also sends the id, with type 0.
        if (type != DeleteInfoType.DELETE_ALL) {
            map.put("id", id);
        }
        map.put("type", type.getTypeValue());

        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("deletePersonalInfo.do", paramStr);
    }

    public enum DeleteInfoType {
        DELETE_ONE(0),
        DELETE_ALL(1);

        private int value;

        private DeleteInfoType(int value) {
            this.value = value;
        }

        protected int getTypeValue() {
            return value;
        }
    }
}
