/*
 * Base class for the request classes. A subclass constructor puts its parameters into a map and
 * turns it into paramStr with paramToString, and getRequestUrl passes them through getReqParam to
 * getConnectUrl to build the address. connectUrl opens the connection and hands the response
 * stream to parseBody, which subclasses override to extract their data. getResultNumber stores the
 * server message that getRetMsg later returns, so callers run connectUrl first and then read
 * results and messages. The static helpers build image and voice addresses with the same encoding,
 * without connecting.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.param.RequestVarFail;
import com.qualatec.android.xdoolii.request.param.RequestVarRspTag;
import com.qualatec.android.xdoolii.request.param.RequestVarUrlKey;
import com.qualatec.android.xdoolii.utils.Base64;
import com.qualatec.android.xdoolii.utils.Const;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result codes such as T_RESULT_OK and the T_RESULT_EX_* values come from the implemented
 * interfaces, which is why this class and its subclasses use them unqualified.
 */
public abstract class ExtendsRequest implements RequestVarFail, RequestVarRspTag, RequestVarUrlKey {
    /**
     * Marks an absent id; CommentSendRequest compares against it to leave out the reply fields.
     */
    public static int INVALID_ID = -1;
    /**
     * 服务器地址，服务器路径
     */
    public static final String SERVER_PATH = Const.SERVER_PATH;
    private static final String TAG = ExtendsRequest.class.getSimpleName();

    protected Context context;
    /**
     * Holds the key=value string built by subclass constructors; subclasses that keep their own
     * parameter field leave it null.
     */
    protected String paramStr;
    /**
     * Filled by list-returning subclasses in parseBody and read through getListData.
     */
    protected ArrayList<Object> listData;

    /**
     * Given in milliseconds and used for both the connect and the read timeout; it is also the
     * fallback when a non-positive timeout is passed.
     */
    protected static final int TIMEOUT = 10000;
    /**
     * Names the single query parameter that carries all of the encoded request parameters.
     */
    protected static final String PARAM = "key=";
    protected static final String PARAM_CONN = "&";
    protected static final String KV_CONN = "=";

    /**
     * Inserted between the server path and the action name, so getBalance.do is requested as
     * v4_getBalance.do.
     */
    private static final String REQ_PREFIX_V = "v4_";

    /**
     * Holds the last server or error message, set either by getResultNumber or by the exception
     * handling in connectUrl.
     */
    private String retMsg;

    public ExtendsRequest(Context context) {
        this.context = context;
    }

    public String getRetMsg() {
        String error = "Hibernate";
        // A null or empty message, or any text containing Hibernate, is replaced by the generic
        // localized request-error string.
        return TextUtils.isEmpty(retMsg) || retMsg.contains(error) ? context
                .getString(R.string.str_toast_request_exc) : retMsg;
    }

    public ArrayList<Object> getListData() {
        // Never returns null: a subclass that sets no list gives a new empty list.
        return listData != null ? listData : new ArrayList<Object>();
    }

    /**
     * Get this login mobile User companyid
     *
     * @return
     */
    protected int getCompanyId() {
        // Called from subclass constructors, so a request carries the ids of the user who was
        // logged in when the request was built.
        return MainApp.getInstance().getGlobalData().getUserData().getCID();
    }

    /**
     * Get this login mobile User id
     *
     * @return
     */
    protected int getOperatorId() {
        return MainApp.getInstance().getGlobalData().getUserData().getID();
    }

    protected int getPageSize() {
        return MainApp.getInstance().getGlobalData().getPageSize();
    }

    /**
     * Example: a map holding oid=7 and type=1 yields oid=7&type=1& after the loop, and the
     * trailing & is cut to return oid=7&type=1. HashMap iteration order decides the order of the
     * pairs, values are written unescaped through their toString, and a null or empty map gives an
     * empty string.
     */
    protected static String paramToString(Map<String, Object> map) {
        if (map != null) {
            StringBuilder param = new StringBuilder();
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                param.append(entry.getKey()).append(KV_CONN).append(entry.getValue()).append(PARAM_CONN);
            }
            if (param.length() > 0) {
                // Every pair ends with &, so the last & found is the separator appended after the
                // final pair, and the substring drops only that.
                int index = param.lastIndexOf(PARAM_CONN);
                if (!(-1 == index || index == param.length())) {
                    return param.substring(0, index);
                } else {
                    return param.toString();
                }
            } else {
                return "";
            }

        } else {
            return "";
        }
    }

    /**
     * 获取服务器请求地址，传入请求的URL，请求参数
     *
     * @param url
     * @param param
     * @return
     */
    protected String getReqParam(String url, String param) {
        Utils.logh(TAG, "getReqParam ---> \n    request: " + url + "\n    param: " + param);
        return getConnectUrl(url, param);
    }

    /**
     * Default connect, default Timeout
     *
     * @return
     */
    public int connectUrl() {
        return connectUrl(TIMEOUT);
    }

    /**
     * connect the service, and return the result number
     *
     * @return result number
     */
    public int connectUrl(int timeout) {
        // Calls the subclass's getRequestUrl on every connect, so the address and its encoding are
        // rebuilt for each call.
        return connectUrl(getRequestUrl(), timeout);
    }

    public abstract String getRequestUrl();

    /**
     * 链接网络，url为请求地址，timeout为超时时间
     *
     * @param url
     * @param timeout
     * @return
     */
    private int connectUrl(String url, int timeout) {
        // Stays T_RESULT_FAIL_DEF for FileNotFoundException and for other IOExceptions, which only
        // set retMsg.
        int retValue = T_RESULT_FAIL_DEF;

        // 如果超时时间小于等于0，默认10S
        if (timeout <= 0) {
            timeout = TIMEOUT;
        }

        InputStream is = null;
        Utils.logh(TAG, "connectUrl addr: " + url);

        // getConnectUrl returns null when encoding fails; that case is reported as
        // T_RESULT_EX_MALFORMED_URL without touching the network.
        if (null == url) {
            // 网络地址异常
            Log.e(TAG, "connectUrl addr = null --- UnsupportedEncodingException");
            retMsg = context.getString(R.string.str_toast_address_exc);
            retValue = T_RESULT_EX_MALFORMED_URL;
        } else {
            long delt = System.currentTimeMillis();
            try {
                URL getUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) getUrl.openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // POST is set but no body is written; all parameters travel in the key query
                // parameter.
                conn.setRequestMethod("POST");
                is = conn.getInputStream();
                Utils.logh(TAG, "request time: " + (System.currentTimeMillis() - delt));

                // getInputStream sends the request and throws on connection or HTTP errors, which
                // the catch blocks below map to result codes; parseBody runs only on a received
                // stream.
                if (null != is) {
                    /*
                     * 解析返回的结果
                     */
                    retValue = parseBody(is);
                }
            } catch (ConnectException ce) {
                // A refused or unreachable connection returns 98 with the network-disconnected
                // message.
                retMsg = context.getString(R.string.str_toast_network_disconnect);
                retValue = 98;

            } catch (ConnectTimeoutException cT) {
                Log.w(TAG, "ConnectTimeoutException");
                // Connect timeouts and socket read timeouts both return
                // T_RESULT_EX_CONNECT_TIMEOUT but with different messages: request timeout versus
                // response timeout.
                retMsg = context.getString(R.string.str_toast_request_timeout);
                retValue = T_RESULT_EX_CONNECT_TIMEOUT;

            } catch (SocketTimeoutException sT) {
                Log.w(TAG, "SocketTimeoutException");
                retMsg = context.getString(R.string.str_toast_response_timeout);
                retValue = T_RESULT_EX_CONNECT_TIMEOUT;
            } catch (NullPointerException e) {
                retMsg = context.getString(R.string.str_toast_request_timeout);
                retValue = T_RESULT_EX_CONNECT_TIMEOUT;
            } catch (FileNotFoundException fnfe) {
                // HttpURLConnection raises FileNotFoundException for an HTTP 404 status; the
                // result stays T_RESULT_FAIL_DEF and only the generic message is set.
                retMsg = context.getString(R.string.str_toast_request_exc);
                Log.w(TAG, "FileNotFoundException: " + (fnfe.getMessage() == null ? "" : fnfe.getMessage().toString()));
            } catch (IOException e) {
                // The specific exceptions above are subclasses of IOException and must be caught
                // before this clause, which takes the rest.
                Log.w(TAG, "IOException: " + (e.getMessage() == null ? "" : e.getMessage().toString()));
                e.printStackTrace();
                retMsg = context.getString(R.string.str_toast_request_exc);
            } finally {
                // The stream is closed here whether parseBody succeeded or threw, so subclasses
                // must read everything they need inside parseBody.
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Utils.logh(TAG, "finally request time: " + (System.currentTimeMillis() - delt));
            }
        }
        return retValue;
    }

    /**
     * 对返回的结果进行解析
     *
     * @param is
     * @return
     */
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            // Default parse for requests that carry no payload: returns the server's RN, or
            // T_RESULT_EX_JSON_EXC when the body is not valid JSON or lacks RI.
            return getResultNumber(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return T_RESULT_EX_JSON_EXC;
    }

    protected int getResultNumber(JSONObject jo) throws JSONException {
        // getString throws if RI is missing, so the caller reports a JSON error; RN alone is
        // optional and defaults to T_RESULT_FAIL_DEF.
        retMsg = jo.getString("RI");
        Utils.logh(TAG, "---> ri: " + jo.optInt("RN", T_RESULT_FAIL_DEF) + " msg: " + retMsg);
        return jo.optInt("RN", T_RESULT_FAIL_DEF);
    }

    protected String transferIs2String(InputStream is) {
        String result = Utils.transferIs2String(is);
        Utils.logh(TAG, result);
        return result;
    }

    /**
     * 把从服务器返回的信息转为json对象
     *
     * @param is
     * @return
     * @throws JSONException
     */
    protected JSONObject getJsonObject(InputStream is) throws JSONException {
        // Reads the whole stream into one string before parsing, so any body that is not a JSON
        // object raises JSONException.
        String str = Utils.transferIs2String(is);
        Utils.logh(TAG, str);
        return new JSONObject(str);
    }

    /**
     * 获取图片地址
     *
     * @param filename
     * @param type
     * @param oid
     * @return
     */
    public static String getOperImageUrl(String filename, int type, int oid) {
        // Builds an address only, without connecting; the caller passes oid explicitly instead of
        // the logged-in user's id.
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("filename", filename);
        param.put("type", type);
        param.put("oid", oid);

        return getConnectUrl("getImage.do", paramToString(param));
    }

    /**
     * 获取语音地址
     *
     * @param substanceId
     * @param filename
     * @param type
     * @param oid
     * @return
     */
    public static String getVoiceUrl(int substanceId, String filename, int type, int oid) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("substanceId", substanceId);
        param.put("filename", filename);
        param.put("type", type);
        param.put("oid", oid);

        return getConnectUrl("getVoice.do", paramToString(param));
    }

    /**
     * 服务器地址 + prefix + url + param
     * @param url
     * @param param
     * @return
     */
    private static String getConnectUrl(String url, String param) {
        String addr = null;
        try {
            // The parameter string is turned into bytes with the platform default charset,
            // Base64-encoded, then URL-encoded, so the query value holds only URL-safe characters.
            String paramter = URLEncoder.encode(Base64.encode(param.getBytes()), "UTF-8");
            // 加入请求前缀
            addr = MainApp.getInstance().getServerPath() + REQ_PREFIX_V + url + "?" + PARAM +paramter;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so in practice this branch is
            // not taken; if it were, addr would stay null.
            e.printStackTrace();
        }
        return addr;
    }

    /**
     * POSTs one JPEG to getRequestUrl() as the multipart part "imageData", as TransactRequest sends
     * its pictures, and parses the answer. 96 when the upload fails.
     */
    protected int connectImage(ByteArrayOutputStream baos) {
        try {
            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            HttpURLConnection con = (HttpURLConnection) new URL(getRequestUrl()).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            try {
                DataOutputStream ds = new DataOutputStream(con.getOutputStream());
                try {
                    byte[] imgByte = baos.toByteArray();
                    // Writes one multipart part: the opening boundary, the disposition header, a
                    // blank line, the raw image bytes, then the closing boundary with its trailing
                    // hyphens.
                    ds.writeBytes(twoHyphens + boundary + end);
                    ds.writeBytes("Content-Disposition:form-data;name=\"imageData\";filename=\"imageData\"" + end);
                    ds.writeBytes(end);
                    ds.write(imgByte, 0, imgByte.length);
                    ds.writeBytes(end);
                    ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                    ds.flush();
                } finally {
                    // The body is closed before getInputStream, which completes the upload and
                    // waits for the reply.
                    ds.close();
                }

                InputStream input = con.getInputStream();
                try {
                    return parseBody(input);
                } finally {
                    input.close();
                }
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any IOException while connecting, writing or reading ends here; a JSON error inside
        // parseBody returns parseBody's own code instead.
        return T_RESULT_EX_SERVER_EXC;
    }

}
