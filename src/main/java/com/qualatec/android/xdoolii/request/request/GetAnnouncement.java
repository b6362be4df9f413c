/*
 * Fetches one page of company announcements. The constructor sends the company id, starting id,
 * operator id and the global page size to getAnnouncement.do, and parseBody converts the LISTB
 * array into AnnouncementData objects stored in the inherited listData for getListData.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.AnnouncementData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取公司公告请求
 */
public class GetAnnouncement extends ExtendsRequest {

    public GetAnnouncement(Context context, int beginId) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("cid", getCompanyId());
        map.put("id", beginId);
        map.put("oid", getOperatorId());
        map.put("pageSize", getPageSize());

        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getAnnouncement.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            // list 数据
            String listsStr = jo.optString("LISTB");
            // The list is parsed before getResultNumber, so an error RN does not stop listData
            // from being set, while a missing RI still makes the whole call return
            // T_RESULT_EX_JSON_EXC.
            listData = JsonUtils.fromJson(listsStr, new TypeToken<List<AnnouncementData>>() {
            }.getType());

            return getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return T_RESULT_EX_JSON_EXC;
    }
}
