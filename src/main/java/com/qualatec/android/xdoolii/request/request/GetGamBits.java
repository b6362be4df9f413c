/*
 * Loads the company's gambit topics from getGamBits.do and regroups them. parseBody walks the
 * LISTB array, collecting each group's typeName in order and mapping it to the list of its
 * gambitContent strings, then wraps both in SelectGamBitListData for getGamBitListData.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.SelectGamBitListData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the gambit lists
 */
public class GetGamBits extends ExtendsRequest {
    /**
     * Remains unset until a response with RN equal to T_RESULT_OK is fully parsed; the getter
     * returns it as is, so callers must handle null.
     */
    private SelectGamBitListData mData;

    public GetGamBits(Context context) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("cid", getCompanyId());

        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getGamBits.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            int rn = getResultNumber(jo);
            if (T_RESULT_OK == rn) {
                JSONArray ja = jo.getJSONArray("LISTB");
                ArrayList<String> titleLists = new ArrayList<String>();
                HashMap<String, ArrayList<String>> bits = new HashMap<String, ArrayList<String>>();
                int size = ja.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jso = ja.getJSONObject(i);
                    String title = jso.getString("typeName");
                    titleLists.add(title);
                    JSONArray jsonBits = jso.getJSONArray("GamBitDtoList");
                    // A single group with an empty GamBitDtoList aborts the whole parse with 96
                    // and leaves mData unchanged, even if earlier groups were valid.
                    if (jsonBits != null && jsonBits.length() != 0) {
                        ArrayList<String> titleBitsList = new ArrayList<String>();
                        int bitSize = jsonBits.length();
                        for (int j = 0; j < bitSize; j++) {
                            JSONObject joBit = jsonBits.getJSONObject(j);
                            titleBitsList.add(joBit.getString("gambitContent"));
                        }
                        // Titles are map keys, so two groups with the same typeName keep only the
                        // later group's contents, while titleLists holds that title twice.
                        bits.put(title, titleBitsList);
                    } else {
                        return 96;
                    }
                }

                mData = new SelectGamBitListData(titleLists, bits);
                return T_RESULT_OK;
            }
            return rn;
        } catch (JSONException e) {
            e.printStackTrace();

        }
        // Malformed JSON or a missing key also ends here with 96.
        return 96;
    }

    public SelectGamBitListData getGamBitListData() {
        return mData;
    }
}
