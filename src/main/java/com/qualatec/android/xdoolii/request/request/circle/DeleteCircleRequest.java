/*
 * Asks the server to delete one circle entry by id for the current operator; the constructor packs
 * the id and operator id once, and getRequestUrl pairs that string with deleteCircle.do.
 */
package com.qualatec.android.xdoolii.request.request.circle;

import android.content.Context;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.util.HashMap;

public class DeleteCircleRequest extends ExtendsRequest {
    private String param;

    /**
     * @param id 内刊id
     */
    public DeleteCircleRequest(Context context, int id) {
        super(context);

        HashMap<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("operatorId", getOperatorId());

        param = paramToString(params);
    }

    @Override
    public String getRequestUrl() {

        return getReqParam("deleteCircle.do", param);
    }
}
