/*
 * Pairs a sender with a filter for one action string. sendNumChangedBroadcast broadcasts a bare
 * intent with that action and getIntentFilter matches it, so a registered subclass's performAction
 * runs on each such broadcast.
 */
package com.qualatec.android.xdoolii.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class NumberChangedReceiver extends CustomerRefreshReceiver {

	private static final String ACTION_NUNBER_CHANGED = "com.qualatec.tdb.action.NUNBER_CHANGED";

	public static void sendNumChangedBroadcast(Context context) {
		Intent intent = new Intent(ACTION_NUNBER_CHANGED);
		context.sendBroadcast(intent);
	}
	
	@Override
	public IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NUNBER_CHANGED);
		return filter;
	}
	

}
