/*
 * Fetches the avatar-modification text for the current operator and keeps it as a string. The
 * server result code is returned by parseBody, or T_RESULT_EX_JSON_EXC on bad JSON, and the text
 * is read back through getUpdateInfo.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetModifyAvatarInfo extends ExtendsRequest {

    private String updateInfo;

    public GetModifyAvatarInfo(Context context) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("oid", getOperatorId());
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getModifyAvatarInfo.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // optString does not throw when modifyAvatarInfo is absent, so a missing key still
            // leads on to reading the result code.
            updateInfo = jo.optString("modifyAvatarInfo");
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }

    /**
     * Never returns null, even when called before parseBody has run.
     */
    public String getUpdateInfo() {
        return updateInfo != null ? updateInfo : "";
    }
}
