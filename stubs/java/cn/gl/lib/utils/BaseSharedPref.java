package cn.gl.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for cn.gl.lib.utils.BaseSharedPref (served nowhere): static accessors keyed by name
 * on the app's default preferences file.
 */
public class BaseSharedPref {

	/** What setInvalidPreString stores: an empty text. */
	private static final String INVALID = "";

	public BaseSharedPref(String xmlName) {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** null when never saved. */
	public static String getString(String key, Context context) {
		return prefs(context).getString(key, null);
	}

	public static void setString(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).commit();
	}

	/** -1 when never saved. */
	public static int getInt(String key, Context context) {
		return prefs(context).getInt(key, -1);
	}

	public static void setInt(String key, int value, Context context) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/** false when never saved. */
	public static boolean getBoolean(String key, Context context) {
		return prefs(context).getBoolean(key, false);
	}

	public static void setBoolean(String key, boolean value, Context context) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	/** True for null, "" and the value setInvalidPreString stores. */
	public static boolean isInvalidPrefString(String value) {
		return value == null || value.length() == 0 || INVALID.equals(value);
	}

	public static void setInvalidPreString(String key, Context context) {
		setString(key, INVALID, context);
	}
}
