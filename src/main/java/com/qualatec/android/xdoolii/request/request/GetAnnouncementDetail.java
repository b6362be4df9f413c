/*
 * Loads the full text of one company announcement by id from getAnnouncementDetail.do. parseBody
 * converts the OB object into AnnouncementDetailData, which getAnnouncementDetail returns after
 * connectUrl.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.AnnouncementDetailData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询公司公告请求
 */
public class GetAnnouncementDetail extends ExtendsRequest {
    /**
     * Starts as an empty object so the getter has something to return before any response arrives;
     * parseBody replaces it, and if the conversion yields null the getter hands out a fresh empty
     * object.
     */
    AnnouncementDetailData data = new AnnouncementDetailData();

    public GetAnnouncementDetail(Context context, int bbsid) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("bbsId", bbsid);
        map.put("oid", getOperatorId());

        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getAnnouncementDetail.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            // 对象数据
            String objStr = jo.optString("OB");
            data = JsonUtils.fromJson(objStr, new TypeToken<AnnouncementDetailData>() {
            }.getType());

            // RI is read after OB, so a response that lacks RI returns T_RESULT_EX_JSON_EXC even
            // though data has already been replaced.
            return getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return T_RESULT_EX_JSON_EXC;
    }

    public AnnouncementDetailData getAnnouncementDetail() {
        return data != null ? data : new AnnouncementDetailData();
    }
}
