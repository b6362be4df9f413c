/*
 * Base for app-defined broadcast receivers. Each subclass supplies an IntentFilter naming its
 * actions, and onReceive logs the arrival and then hands the intent to the subclass's
 * performAction.
 */
package com.qualatec.android.xdoolii.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualatec.android.xdoolii.utils.Utils;

/** 自定义消息广播处理BroadCast */
public abstract class CustomerRefreshReceiver extends BroadcastReceiver {
	
	protected abstract void performAction(Intent intent);
	
	public abstract IntentFilter getIntentFilter();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.logh("CustomerRefreshReceiver", "xxxxxxxxxxxxxxxxxxxxxxxxxxxx onReceive");
		performAction(intent);
	}
}
