/*
 * Fetches the details of one sent message by its id, for the current operator, and keeps them as a
 * TransactionInfoData. The constructor sets up both the query string and an empty default object.
 * parseBody replaces that object with the decoded OB value and returns the server result code, or
 * 96 when the body is not valid JSON.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.TransactionInfoData;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSendMsgDetailRequest extends ExtendsRequest {

    private TransactionInfoData transactionInfoData;

    public GetSendMsgDetailRequest(Context context, int id) {
        super(context);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("id", id);
        param.put("oid", getOperatorId());
        paramStr = paramToString(param);
        // Starting with an empty object lets getTransactionInfoData return something before
        // parseBody runs.
        this.transactionInfoData = new TransactionInfoData();
    }

    public TransactionInfoData getTransactionInfoData() {
        return transactionInfoData;
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("getSendMsgDetail.do", paramStr);
    }

    @Override
    public int parseBody(InputStream is) {
        // On bad JSON this request returns 96 rather than the T_RESULT_EX_JSON_EXC used by the
        // other requests.
        int resultNumber = 96;
        try {
            JSONObject jo = getJsonObject(is);
            // The default object is replaced by whatever fromJson yields for OB, and this happens
            // before the result code is read.
            this.transactionInfoData = JsonUtils.fromJson(jo.optString("OB"), new TypeToken<TransactionInfoData>() {
            }.getType());
            resultNumber = getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultNumber;
    }
}
