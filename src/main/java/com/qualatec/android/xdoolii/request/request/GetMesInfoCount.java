/*
 * Asks the server for message-info counts for the current operator and company, filtered by a
 * caller-supplied type. The constructor builds the query string once, and getRequestUrl sends it
 * to the getMesInfoCountV47.do endpoint. parseBody does not keep the parsed counts on this object;
 * it writes them into the app-wide global data and returns the server result code, or
 * T_RESULT_EX_JSON_EXC when the body is not valid JSON.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.request.data.MesInfoCount;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMesInfoCount extends ExtendsRequest {

    public GetMesInfoCount(Context context, int type) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("oid", getOperatorId());
        param.put("cid", getCompanyId());
        param.put("type", type);
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getMesInfoCountV47.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            String bodyData = transferIs2String(is);
            // The body is read into a string once and parsed twice: Gson fills the shared global
            // mesInfoCount, then org.json reads the result code. The global is replaced first, so
            // it changes even when the second parse then throws.
            MainApp.getInstance().getGlobalData().mesInfoCount = JsonUtils.fromJson(bodyData, new TypeToken<MesInfoCount>() {
            }.getType());
            resultNumber = getResultNumber(new JSONObject(bodyData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }
}
