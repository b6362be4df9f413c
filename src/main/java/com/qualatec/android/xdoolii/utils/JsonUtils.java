/*
 * Wraps one shared Gson instance for turning objects and parameter maps into JSON and back. Parse
 * errors are printed and return null, and a helper Base64-encodes strings.
 */
package com.qualatec.android.xdoolii.utils;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;

public class JsonUtils {
	
	private final static Gson gson = new Gson();
	
	public static String getParams(HashMap<String, Object> params) {
		return toJson(params);
	}
	
	public static String toJson(Object value){
		return gson.toJson(value);
	}
	
	public static <T> T fromJson(String json, Type type){
		try {
			return gson.fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static <T> T fromJson(String json, Class<T> clazz){
		try {
			return gson.fromJson(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String toBase64(String value) {
		try {
			// Uses the platform default charset; Base64.DEFAULT adds line breaks to the output.
			return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
		} catch (Exception e) {
			Log.e("error", "字符转Base64错误");
			e.printStackTrace();
		}
		return "";
	}
}
