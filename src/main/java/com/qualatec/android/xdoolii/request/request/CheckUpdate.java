/*
 * Asks the server whether a newer app build exists. getRequestUrl sends update.do with an empty
 * parameter string, and parseBody compares the server's version number with the version passed to
 * the constructor. It fills the update flag, type, download address and message only when the
 * server's version is higher, so callers read the getters after connectUrl returns T_RESULT_OK.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.Utils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查程序更新请求
 */
public class CheckUpdate extends ExtendsRequest {
    private boolean updateStatus;
    private String apkUrl = "";
    private String updateInfo = "";
    private int curVer;
    private int updateType;

    public CheckUpdate(Context context, int curVer) {
        super(context);
        this.curVer = curVer;
        updateStatus = false;
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("update.do", "");
    }

    public boolean updateStatus() {
        return updateStatus;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public int getUpdateType() {
        return updateType;
    }

    @Override
    public int parseBody(InputStream is) {
        try {
            JSONObject jo = getJsonObject(is);
            int resultNumber = getResultNumber(jo);
            if (T_RESULT_OK == resultNumber) {
                // 服务器下载更新apk版本号
                int version = jo.getInt("version");
                Utils.logh("", "version: " + version + " curVer: " + curVer);
                // The check is strictly greater: with curVer 12, a server version of 12 leaves
                // updateStatus false and the three update fields at their defaults (empty strings
                // and 0).
                if (version > curVer) {
                    updateStatus = true;

                    // 版本更新提示类型
                    updateType = jo.getInt("updateType");
                    // apk 更新地址
                    apkUrl = jo.getString("apkUrl");
                    // 提示更新的信息
                    updateInfo = jo.getString("updateInfo");
                }
                return T_RESULT_OK;
            }
            return resultNumber;
        } catch (JSONException e) {
            e.printStackTrace();

        }
        // Reached when the JSON is malformed or a required key such as RI, version, updateType,
        // apkUrl or updateInfo is missing, because getString and getInt throw in that case.
        return T_RESULT_FAIL_EXCEPTION;
    }
}
