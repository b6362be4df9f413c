/*
 * Fetches the company's customer rank list from getCustomRankList.do with a page size chosen by
 * the caller. parseBody converts the LISTB array into RankData objects kept in mDataList, which
 * getRankDataList returns.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.RankData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户等级列表<br>
 * <code>
 *     String url = new GetCustomRankListRequest(context, pageSize).getRequestUrl();
 * </code>
 */
public class GetCustomRankListRequest extends ExtendsRequest {
    /**
     * Stays null until parseBody sets it, and the getter substitutes a new empty list so callers
     * never receive null. This class fills its own list rather than the inherited listData, so
     * getListData stays empty.
     */
    private ArrayList<RankData> mDataList;


    public GetCustomRankListRequest(Context context, int pageSize) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("cid", getCompanyId());
        map.put("pageSize", pageSize);

        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getCustomRankList.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            // list 数据
            String listsStr = jo.optString("LISTB");
            mDataList = JsonUtils.fromJson(listsStr, new TypeToken<List<RankData>>() {
            }.getType());

            // The list is set before RN is read, so it may hold data even when the returned code
            // is not T_RESULT_OK.
            return getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return T_RESULT_EX_JSON_EXC;
    }

    public ArrayList<RankData> getRankDataList() {
        return mDataList != null ? mDataList : new ArrayList<RankData>();
    }
}
