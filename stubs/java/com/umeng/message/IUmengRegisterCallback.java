package com.umeng.message;

/** Stand-in for Umeng push's register callback (not served). */
public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
