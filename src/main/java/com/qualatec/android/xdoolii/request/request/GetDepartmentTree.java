/*
 * Downloads the department tree from getDepartmentTree.do and stores it locally. On a successful
 * RN, parseBody hands the whole JSON object to DepartMemberService for saving, then resets
 * DepartMember's receiver data so it reflects the new tree.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.data.DepartMember;
import com.qualatec.android.xdoolii.db.DepartMemberService;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get department tree request
 */
public class GetDepartmentTree extends ExtendsRequest {

    public GetDepartmentTree(Context context) {
        this(context, 1);
    }

    public GetDepartmentTree(Context context, int type) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("oid", getOperatorId());
        map.put("type", type);
        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getDepartmentTree.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            int rn = getResultNumber(jo);
            // On an error RN nothing is saved and the receiver data is left as it was.
            if (T_RESULT_OK != rn) {
                return rn;
            }

            // 保存部门数据到数据库
            new DepartMemberService(context).saveDepartMember(jo);

        } catch (JSONException e) {
            e.printStackTrace();
            return T_RESULT_EX_JSON_EXC;
        }

        // 重置接收者数据
        DepartMember.getInstance().resetReceiverData(context);

        return T_RESULT_OK;
    }
}
