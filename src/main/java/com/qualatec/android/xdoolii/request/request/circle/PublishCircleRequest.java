/*
 * Publishes a circle entry with text and optional images. The constructor packs the operator id
 * and content into paramStr and keeps the image buffers. connectUrl then branches: with no images
 * it defers to the base class's connection, and with one or more it opens its own HTTP POST,
 * streams the images as a multipart body to the URL from getRequestUrl, and parses the reply
 * itself. parseBody and the multipart path both hand the OB object to parseData, which stores the
 * CircleInfoData that getCircleInfoData returns.
 */
package com.qualatec.android.xdoolii.request.request.circle;

import android.content.Context;

import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.qualatec.android.xdoolii.utils.Utils;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishCircleRequest extends ExtendsRequest {
    private CircleInfoData circleInfoData;
    /**
     * Image buffers to upload, sent in list order; null or an empty list selects the plain request
     * path.
     */
    private List<ByteArrayOutputStream> baos;
    private static final String TAG = PublishCircleRequest.class.getSimpleName();

    /**
     * @param content
     *            发布内容
     * @param baos
     *            附件图片列表
     */
    public PublishCircleRequest(Context context, String content,
            List<ByteArrayOutputStream> baos) {
        super(context);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("operatorId", getOperatorId());
        params.put("content", content);
        paramStr = paramToString(params);
        this.baos = baos;
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("saveCircle.do", paramStr);
    }

    @Override
    public int connectUrl() {
        int result = -1;
        // On this path the text fields travel only in the URL built by getRequestUrl; the
        // multipart body carries nothing but image parts.
        if (baos != null && baos.size() > 0) {
            int size = baos.size();
            Utils.logh(TAG,
                    "Public colleague cirle message, with " + size + " image !");
            HttpURLConnection con = null;
            DataOutputStream ds = null;
            try {
                long time = System.currentTimeMillis();
                String url_str = getRequestUrl();
                Utils.logh(TAG, "url_str: " + url_str);
                URL url = new URL(url_str);
                // Multipart framing: each part opens with two hyphens plus the boundary and CRLF,
                // and the same boundary string must appear in the Content-Type header set below or
                // the server cannot split the parts.
                String end = "\r\n";
                String twoHyphens = "--";
                String boundary = "*****";
                con = (HttpURLConnection) url
                        .openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false); // Don't use a cached copy.
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                con.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);
                ds = new DataOutputStream(
                        con.getOutputStream());

                byte[] imgByte;
                // For each image: a delimiter line, a Content-Disposition header naming the field
                // imageData with a filename made of the current time plus .jpeg, a blank line, the
                // raw bytes, then CRLF before the next delimiter.
                for (int i = 0; i < size; i++) {
                    imgByte = baos.get(i).toByteArray();
                    // Logs the size in whole kilobytes by integer division, e.g. 3000 bytes logs
                    // as 2.
                    Utils.logh(TAG,
                            "image(" + i + "): " + imgByte.length / 1024);
                    ds.writeBytes(twoHyphens + boundary + end);
                    ds.writeBytes("Content-Disposition:form-data;name=\"imageData\";filename=\"" + System.currentTimeMillis() + ".jpeg" + "\"" + end);
                    ds.writeBytes(end);
                    ds.write(imgByte, 0, imgByte.length);
                    ds.writeBytes(end);
                }
                // The closing delimiter, the boundary followed by two more hyphens, is what the
                // multipart format uses to mark the end of the last part.
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                ds.flush();
                Utils.logh(TAG,
                        "flush time: " + (System.currentTimeMillis() - time));
                // Reading the input stream waits for the server's reply; lines are joined without
                // separators, which leaves a JSON reply intact.
                InputStream input = con.getInputStream();
                StringBuffer sb = new StringBuffer();
                InputStreamReader inputReader = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(inputReader);
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    sb.append(inputLine);
                }
                Utils.logh(TAG,
                        "time: " + (System.currentTimeMillis() - time)
                                + " result: " + sb.toString());
                reader.close();
                inputReader.close();
                input.close();
                JSONObject jo;
                // JSON failures are caught here so they report T_RESULT_EX_JSON_EXC instead of
                // reaching the outer catch, which reports any other failure, such as I/O, as
                // T_RESULT_EX_SERVER_EXC.
                try {
                    jo = new JSONObject(sb.toString());
                    parseData(jo.optString("OB"));
                    result = getResultNumber(jo);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    result = T_RESULT_EX_JSON_EXC;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                result = T_RESULT_EX_SERVER_EXC;
            }
            finally {
                // Runs on success and failure alike, closing the output stream and then
                // disconnecting.
                if (ds != null) {
                    try {
                        ds.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        else {
            Utils.logh(TAG,
                    "Public colleague cirle message, no image !");
            // Without images the base class performs the request, with 40000 passed to its
            // connectUrl overload.
            result = super.connectUrl(40000);
        }
        return result;

    }

    @Override
    public int parseBody(InputStream is) {
        JSONObject jo;
        int rn = -1;
        try {
            // Reached through the base connection when no images are attached; OB goes to the same
            // parseData that the multipart path uses.
            jo = getJsonObject(is);
            rn = getResultNumber(jo);
            parseData(jo.optString("OB"));
        }
        catch (JSONException e) {
            e.printStackTrace();
            rn = T_RESULT_EX_JSON_EXC;
        }
        return rn;
    }

    /**
     * Shared by both response paths, so circleInfoData is filled the same way however the entry
     * was sent.
     */
    private void parseData(String s) {
        circleInfoData = JsonUtils.fromJson(s, new TypeToken<CircleInfoData>() {
        }.getType());
    }

    public CircleInfoData getCircleInfoData() {
        // Never returns null: when nothing was parsed, an empty CircleInfoData is made on each
        // call and is not kept.
        return circleInfoData == null ? new CircleInfoData() : circleInfoData;
    }

}
