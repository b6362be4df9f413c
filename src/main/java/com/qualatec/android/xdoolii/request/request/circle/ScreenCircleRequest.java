/*
 * Asks screenCircle.do to act on one circle entry by id for the current operator; the constructor
 * packs the id and operator id into paramStr once, and getRequestUrl pairs them with that
 * endpoint.
 */
package com.qualatec.android.xdoolii.request.request.circle;

import android.content.Context;

import com.qualatec.android.xdoolii.request.request.ExtendsRequest;

import java.util.HashMap;

public class ScreenCircleRequest extends ExtendsRequest {
    public ScreenCircleRequest(Context context, int id) {
        super(context);

        HashMap<String, Object> params = new HashMap<>();

        params.put("id", id);
        params.put("operatorId", getOperatorId());

        paramStr = paramToString(params);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("screenCircle.do", paramStr);
    }
}
