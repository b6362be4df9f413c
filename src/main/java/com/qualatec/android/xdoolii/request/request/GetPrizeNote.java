/*
 * Fetches one page of prize-conversion records for the current company and operator. The
 * QueryTypePrizeNote value chooses the scope and is sent as an integer type. parseBody decodes the
 * LISTB array into the inherited listData and returns the server result code, or
 * T_RESULT_EX_JSON_EXC on bad JSON.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.PrizeNoteData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPrizeNote extends ExtendsRequest {

    public GetPrizeNote(Context context, int page, QueryTypePrizeNote type) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("cid", getCompanyId());
        param.put("oid", getOperatorId());
        param.put("page", page);
        param.put("pageSize", getPageSize());
        // type must not be null, because getTypeValue is called on it here.
        param.put("type", type.getTypeValue());
        paramStr = paramToString(param);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getConvertPrizes.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        int resultNumber = T_RESULT_EX_JSON_EXC;
        try {
            JSONObject jo = getJsonObject(is);
            // The records are stored before the result code is read, so they are kept even when
            // the code signals failure.
            listData = JsonUtils.fromJson(jo.optString("LISTB"), new TypeToken<List<PrizeNoteData>>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultNumber;
    }

    /**
     * Maps each scope to the integer sent as type: PRIZE_PERSONNEL sends 1 and PRIZE_ALL_COM sends
     * 2.
     */
    public enum QueryTypePrizeNote {
        PRIZE_PERSONNEL(1), PRIZE_ALL_COM(2);

        /**
         * The initial value of 1 is always overwritten by the constructor.
         */
        private int value = 1;

        QueryTypePrizeNote(int typeValue) {
            this.value = typeValue;
        }

        /**
         * It is protected, yet the enclosing request can still call it because the call comes from
         * the same class and package.
         */
        protected int getTypeValue() {
            return value;
        }
    }
}
