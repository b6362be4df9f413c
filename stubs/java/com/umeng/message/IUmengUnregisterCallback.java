package com.umeng.message;

/** Stand-in for Umeng push's unregister callback (not served). */
public interface IUmengUnregisterCallback {
	void onUnregistered(String registrationId);
}
