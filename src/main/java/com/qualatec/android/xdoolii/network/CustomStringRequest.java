/*
 * Sends a POST whose body is a caller-supplied JSON string, and turns the reply into a string
 * result by reading its integer RN field. RN 1 delivers the raw reply text, RN 9 fails with the
 * server's rspMsg, and any other code fails with a fixed message. Exceptions while decoding or
 * parsing become either a ParseError or a generic network error, depending on the exception
 * message. Successful text reaches the listener through deliverResponse.
 */
package com.qualatec.android.xdoolii.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CustomStringRequest extends Request<String> {

    private String data = null;

    private final Response.Listener<String> mListener;

    public CustomStringRequest(String url, String data, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.data = data;
        mListener = listener;
        VolleyLog.d("\n接口：%s\n参数：%s", url, data);
        // Ten-second timeout with one retry; with backoff 1.0 the retry's timeout grows to 10000 +
        // 10000 × 1.0 = 20000 ms.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, "utf-8");//response.data是byte[]
            Response<String> resultResponse = null;
            JSONObject json = new JSONObject(jsonString);
            // getInt throws if RN is missing or not numeric, which lands in the catch block below.
            int res_code = json.getInt("RN");
            if (res_code == 1) {
                if (jsonString != null && !"".equals(jsonString)) {
                    VolleyLog.d("\n服务器响应数据：%s", jsonString);
                    resultResponse = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    String data = json.getString("rspMsg");
                    VolleyLog.d("\n服务器响应数据：%s", data);
                    resultResponse = Response.success(json.has("rspMsg")?json.getString("rspMsg"):"",
                            HttpHeaderParser.parseCacheHeaders(response));
                }
            } else if (res_code == 9) {
                // getString throws when rspMsg is absent, so an RN 9 reply without it also ends in
                // the catch block.
                resultResponse = Response.error(new VolleyError(json.getString("rspMsg")));
            } else {
                resultResponse = Response.error(new VolleyError("服务器异常,请稍后再试!"));
            }
            return resultResponse;
        } catch (Exception e) {
            e.printStackTrace();
            Response<String> resultResponse = null;
            // The range 一 to 龥 covers the common CJK ideographs, so an exception message
            // containing Chinese text becomes a ParseError wrapping the exception; otherwise the
            // fixed network message is used.
            Pattern p = Pattern.compile("[一-龥]");
            Matcher m = p.matcher(e.getMessage());
            if(m.find()) {
                resultResponse = Response.error(new ParseError(e));
            } else {
                resultResponse = Response.error(new VolleyError("网络异常,请检查网络!"));
            }
            return resultResponse;
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // With no listener the parsed text is simply dropped.
        if (null != mListener) {
            mListener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body is sent as zero bytes; getBytes() uses the platform default charset, which
        // on Android is UTF-8, matching the declared content type.
        if (null == data) {
            data = "";
        }
        return data.getBytes();
    }

}
