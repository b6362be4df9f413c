package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

/** Stand-in for Umeng push's UTrack (not served): a click report is logged; nothing leaves the machine. */
public class UTrack {

	private static UTrack instance;

	public static synchronized UTrack getInstance(Context context) {
		if (instance == null) {
			instance = new UTrack();
		}
		return instance;
	}

	public void trackMsgClick(UMessage msg, boolean fromNotification) {
		Log.i("UTrack", "message handled: " + msg.extra);
	}
}
