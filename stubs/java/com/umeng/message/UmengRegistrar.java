package com.umeng.message;

import android.content.Context;

/** Stand-in for Umeng push's UmengRegistrar (not served): whether this device has its registration id. */
public class UmengRegistrar {

	public static boolean isRegistered(Context context) {
		return PushAgent.getInstance(context).isRegistered();
	}
}
