/*
 * Queries an account balance from getBalance.do and writes it into the logged-in user's global
 * data instead of keeping it on the request. The type given to the constructor is sent to the
 * server and is also used in parseBody to choose which balance to update.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.MainApp;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询余额请求
 */
public class GetBalance extends ExtendsRequest {
    private int accountType;

    public GetBalance(Context context, int accountType) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("oid", getOperatorId());
        map.put("type", accountType);

        paramStr = paramToString(map);
        this.accountType = accountType;
    }

    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            int rn = getResultNumber(jo);
            if (T_RESULT_OK == rn) {
                // Type 1 stores the value as the department balance and type 2 stores it through
                // setBL; any other type stores nothing yet still returns T_RESULT_OK.
                switch (accountType) {
                    case 1:
                        MainApp.getInstance().getGlobalData().getUserData().setDepartmentBalance(jo.getInt("balance"));
                        break;
                    case 2:
                        MainApp.getInstance().getGlobalData().getUserData().setBL(jo.getInt("balance"));
                        break;
                }
                return T_RESULT_OK;
            }
            return rn;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return T_RESULT_EX_JSON_EXC;
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getBalance.do", paramStr);
    }
}
