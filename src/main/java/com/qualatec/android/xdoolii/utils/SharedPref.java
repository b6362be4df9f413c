/*
 * Static getters and setters over BaseSharedPref, each tied to one key constant. The password is
 * stored Base64-encoded and decoded on read, and clearing it marks the entry invalid. Login info
 * and login time are cleared by storing an empty string instead.
 */
package com.qualatec.android.xdoolii.utils;

import android.content.Context;
import android.util.Base64;

import cn.gl.lib.utils.BaseSharedPref;

public class SharedPref extends BaseSharedPref {
	
	public SharedPref(String xmlName) {
		super(xmlName);		
	}	
	
/**	Preference key */
	private static final String PREFS_KEY_DEF_PWD = "prefs_key_default_password";
	/** 图片传输 wifi 设置 */
	private static final String PREFS_KEY_PIC_WIFI_ONLY = "prefs_key_pic_wifi_only";
	/***  登陆用户名  */
	public static final String PREFS_KEY_DEF_USER_NAME = "prefs_key_default_user_name";
	/***  登陆公司  */
	public static final String PREFS_KEY_DEF_COM_NAME = "prefs_key_default_com_name";
	/*** Push任务和事务 Option*/
	public static final String PREFS_KEY_PUSH_TRANSACT_ALL_SETUP = "prefs_key_push_transact_all_setup";
	public static final String PREFS_KEY_PUSH_TRANSACT_PERSONAL_SETUP = "prefs_key_push_transact_personal_setup";
	public static final String PREFS_KEY_PUSH_SMS_SETUP = "prefs_key_push_sms_setup";
	public static final String PREFS_KEY_SUPERVISE_SORT_SETUP = "prefs_key_supervise_sort_setup";
	public static final String PREFS_KEY_SUPERVISE_SORT_SETUP_UNCOMPLETE = "prefs_key_supervise_sort_setup_un";
	public static final String PREFS_KEY_PUSH_EVENT_TASK = "prefs_key_push_event_task";
	
	/**
	 * Stored under "last_pid", a name that does not follow the prefs_key_ pattern of the other
	 * keys.
	 */
	public static final String PREFS_KEY_PID = "last_pid";
	
	private static final String PREFS_KEY_LOGIN_TIME = "prefs_key_login_date";
	private static final String PREFS_KEY_LOGIN_INFO = "prefs_key_login_info";
	private static final String PREFS_KEY_CURRENT_CODE = "prefs_key_current_code";
	public static final String PREFS_KEY_VER_CODE = "prefs_key_version_code";
	public static final String PREFS_KEY_SERVER_PATH = "prefs_key_server_path";
	private static final String PREFS_KEY_DATE = "prefs_key_date";
	

	public static String getPrefPwd(Context context){
		String value = getString(PREFS_KEY_DEF_PWD, context);
		// Returns "" when isInvalidPrefString rejects the stored value; otherwise it decodes the
		// Base64 that setPrefPwd wrote, using the platform default charset.
		return isInvalidPrefString(value) ? "" : new String(Base64.decode(value.getBytes(), Base64.DEFAULT));
	}
	
	public static void setPrefPwd(Context context, String value){
		// Encodes with Base64.DEFAULT, the same flag getPrefPwd decodes with.
		setString(PREFS_KEY_DEF_PWD, 
				new String(Base64.encodeToString(value.getBytes(), Base64.DEFAULT)), context);
	}
	
	public static void clearPrefPwd(Context context){
		// Marks the entry with the base class's invalid value, which getPrefPwd then returns as
		// "".
		setInvalidPreString(PREFS_KEY_DEF_PWD, context);
	}
	
	public static void setPictureWifiOnly(Context context, boolean wifiOnly){
		setBoolean(PREFS_KEY_PIC_WIFI_ONLY, wifiOnly, context);
	}
	
	public static boolean getPictureWifiOnly(Context context) {		
		return getBoolean(PREFS_KEY_PIC_WIFI_ONLY, context);
	}
	
	public static void saveCurrentVersion(Context context, int versionCode){
		setInt(PREFS_KEY_CURRENT_CODE, versionCode, context);
	}
	
	public static int getCurrentVersion(Context context) {
		return getInt(PREFS_KEY_CURRENT_CODE, context);
	}
	
	public static void saveDate(Context context, String date){
		setString(PREFS_KEY_DATE, date, context);
	}
	
	public static String getDate(Context context) {
		return getString(PREFS_KEY_DATE, context);
	}
	
	public static void saveLoginInfo(Context context, String userId){
		setString(PREFS_KEY_LOGIN_INFO, userId, context);
	}
	
	public static String getLoginInfo(Context context) {
		return getString(PREFS_KEY_LOGIN_INFO, context);
	}
	
	public static void clearLoginInfo(Context context){
		// Clears by writing "", not through setInvalidPreString as the password does, so readers
		// get "" back.
		saveLoginInfo(context, "");
	}
	
	public static void saveLoginTime(Context context, String userName){
		// Stores whatever string is passed under the login-time key; clearLoginTime writes "".
		setString(PREFS_KEY_LOGIN_TIME, userName, context);
	}
	
	public static String getLoginTime(Context context) {
		return getString(PREFS_KEY_LOGIN_TIME, context);
	}
	
	public static void clearLoginTime(Context context){
		saveLoginTime(context, "");
	}
}
