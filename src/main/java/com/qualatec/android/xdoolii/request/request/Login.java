/*
 * Logs in with company name, user name and password, and on success loads the session into the
 * app-wide GlobalData. parseBody returns early on any non-OK server result, before touching shared
 * state. Otherwise it replaces the user data from "OB", resets message counts, stores push
 * settings in shared preferences and broadcasts an avatar download request. initUserData is public
 * and static, so any JSON object with an "OB" field can populate the user data the same way.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;
import android.content.Intent;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.data.GlobalData;
import com.qualatec.android.xdoolii.request.data.MesInfoCount;
import com.qualatec.android.xdoolii.request.data.UserData;
import com.qualatec.android.xdoolii.utils.Base64;
import com.qualatec.android.xdoolii.utils.JsonUtils;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class Login extends ExtendsRequest {

	
	public Login(Context context, String companyName, String accoutId, String passwd) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("cName", companyName);
		param.put("username", accoutId);
		// The password is sent as Base64 of passwd.getBytes(), which uses the platform default
		// charset.
		param.put("password", Base64.encode(passwd.getBytes()));
		this.paramStr = paramToString(param);
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("loginV47.do", paramStr);
	}

	@Override
	public int parseBody(InputStream body) {
		String result = transferIs2String(body);
		try {
			JSONObject jObj = new JSONObject(result);
			// Any non-OK code returns here, leaving GlobalData and the preferences untouched.
			int rspResult = getResultNumber(jObj);
			if (T_RESULT_OK != rspResult)
				return rspResult;

			GlobalData data = initUserData(jObj);
			data.mesInfoCount = new MesInfoCount();
			data.loginGiveMsg = jObj.optString("loginGiveMsg", "");


			// getInt throws if any of these keys is missing. The method then returns
			// T_RESULT_FAIL_EXCEPTION, but the user data set above has already been replaced.
			SharedPref.setInt("prefs_key_push_transact_personal_setup", jObj.getInt("personalStatus"), context);
			SharedPref.setInt("prefs_key_push_transact_all_setup", jObj.getInt("allGiftStatus"), context);
			SharedPref.setInt("prefs_key_push_sms_setup", jObj.getInt("mobileMessageStatus"), context);
			// 0 stores false; any other value stores true.
			if (0 == jObj.getInt("eventTaskStatus")) {
				SharedPref.setBoolean("prefs_key_push_event_task", false, context);
			} else {
				SharedPref.setBoolean("prefs_key_push_event_task", true, context);
			}

			context.sendBroadcast(new Intent("tuanduibao.action.avatar.DOWNLOAD_USER_AVATAR"));

			return T_RESULT_OK;

		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		return T_RESULT_FAIL_EXCEPTION;
	}

	public static GlobalData initUserData(JSONObject jObj) throws org.json.JSONException {

		// Works on the shared GlobalData instance, so the user data set here replaces it for the
		// whole app.
		GlobalData data = MainApp.getInstance().getGlobalData();
		data.setUserData(JsonUtils.fromJson(jObj.optString("OB"), new TypeToken<UserData>(){}.getType()));
        return data;
	}

}
