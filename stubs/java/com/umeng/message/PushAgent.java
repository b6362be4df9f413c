package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for Umeng push's PushAgent (not served): keeps the enabled and registered state, the
 * registration id, the tags and the aliases on this device. Nothing leaves the machine; a push
 * is delivered by starting the app's push service with extra "body" = the message JSON.
 */
public class PushAgent {

	private static final String TAG = "PushAgent";
	static final String PREFS = "umeng_push_standin";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_ALIAS = "alias_";

	private static PushAgent instance;

	private final Context context;
	private final TagManager tagManager;
	private Class<? extends UmengBaseIntentService> pushIntentServiceClass;

	public static synchronized PushAgent getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new PushAgent(app);
		}
		return instance;
	}

	private PushAgent(Context context) {
		this.context = context;
		this.tagManager = new TagManager(prefs());
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void onAppStart() {
		Log.i(TAG, "onAppStart enabled=" + isEnabled());
	}

	public boolean isEnabled() {
		return prefs().getBoolean(KEY_ENABLED, false);
	}

	public boolean isRegistered() {
		return getRegistrationId() != null;
	}

	public String getRegistrationId() {
		return prefs().getString(KEY_REGISTRATION_ID, null);
	}

	/** Turns push on; the device gets its registration id once and the callback is answered with it. */
	public void enable(final IUmengRegisterCallback callback) {
		String id = getRegistrationId();
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		prefs().edit().putBoolean(KEY_ENABLED, true).putString(KEY_REGISTRATION_ID, id).commit();
		final String registrationId = id;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onRegistered(registrationId);
				}
			});
		}
	}

	public void disable(final IUmengUnregisterCallback callback) {
		prefs().edit().putBoolean(KEY_ENABLED, false).commit();
		final String registrationId = getRegistrationId();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onUnregistered(registrationId);
				}
			});
		}
	}

	public TagManager getTagManager() {
		return tagManager;
	}

	/** One alias per alias type. */
	public boolean addAlias(String alias, String type) {
		return prefs().edit().putString(KEY_ALIAS + type, alias).commit();
	}

	public boolean removeAlias(String alias, String type) {
		if (alias != null && alias.equals(prefs().getString(KEY_ALIAS + type, null))) {
			return prefs().edit().remove(KEY_ALIAS + type).commit();
		}
		return false;
	}

	public Class<? extends UmengBaseIntentService> getPushIntentServiceClass() {
		return pushIntentServiceClass;
	}

	public <U extends UmengBaseIntentService> void setPushIntentServiceClass(Class<U> clazz) {
		pushIntentServiceClass = clazz;
	}
}
