/*
 * Fetches the reason categories available to the current operator and builds a
 * SelectReasonListData from them. That object holds the selection limit, the category titles, and
 * parallel lists of label ids and label titles keyed by category. It is built only when the server
 * reports T_RESULT_OK and every category has at least one label. Malformed JSON or an empty
 * category makes parseBody return 96 instead of the server code.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.SelectReasonListData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReasonByOperatorId extends ExtendsRequest {

    private SelectReasonListData mData;
    /**
     * It is read only as the fallback when the reply has no numeric selectReasonCount.
     */
    private int maxCnt;//最多选择原因的数量

    public GetReasonByOperatorId(Context context) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("oid", getOperatorId());
        paramStr = paramToString(param);
    }

    public SelectReasonListData getSelectReasonListData() {
        // This is null until a successful parse has built the data.
        return mData;
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getReasonByOperatorId.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = 95;
        try {
            JSONObject jo = getJsonObject(is);
            resultNumber = getResultNumber(jo);
            // The body is parsed further only on T_RESULT_OK. Any other code is returned as it is,
            // and mData is left untouched.
            if (T_RESULT_OK == resultNumber) {
                int max = jo.optInt("selectReasonCount", maxCnt);
                // Unlike optString, getJSONArray and getString throw when a key is missing, and
                // the catch below turns that into 96.
                JSONArray ja = jo.getJSONArray("LISTB");
                ArrayList<String> titles = new ArrayList<String>();
                HashMap<String, ArrayList<String>> ids = new HashMap<String, ArrayList<String>>();
                HashMap<String, ArrayList<String>> contents = new HashMap<String, ArrayList<String>>();
                int len = ja.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jol = ja.getJSONObject(i);
                    String title = jol.getString("typeName");
                    titles.add(title);
                    JSONArray jsonContArray = jol.getJSONArray("labelList");
                    if (jsonContArray == null || jsonContArray.length() == 0) {
                        // A single category with no labels aborts the whole parse, so mData is not
                        // set even if other categories are well formed.
                        return 96;
                    }
                    ArrayList<String> id = new ArrayList<String>();
                    ArrayList<String> content = new ArrayList<String>();
                    int cLen = jsonContArray.length();
                    for (int j = 0; j < cLen; j++) {
                        JSONObject joc = jsonContArray.getJSONObject(j);
                        id.add(joc.getString("id"));
                        content.add(joc.getString("title"));
                    }
                    // ids and contents share the key and the index. For typeName A with labels {id
                    // 1, title x} and {id 2, title y}, ids maps A to [1, 2] and contents maps A to
                    // [x, y]. A repeated typeName is added to titles twice, but the maps keep only
                    // the later group's lists.
                    ids.put(title, id);
                    contents.put(title, content);
                }
                mData = new SelectReasonListData(max, titles, ids, contents);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 96;
        }
        return resultNumber;
    }
}
