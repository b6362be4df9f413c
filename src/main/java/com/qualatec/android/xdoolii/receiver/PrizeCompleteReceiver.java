/*
 * Matches and sends the prize-complete action. The filter and sendNewInfoBroadcast repeat the same
 * literal, so changing one without the other stops these receivers from getting the broadcast.
 */
package com.qualatec.android.xdoolii.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class PrizeCompleteReceiver extends CustomerRefreshReceiver {

	@Override
	public IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("tuanduibao.action.receiver.TRANSACT_PRIZE_COMPLETE");
		return filter;
	}
	
	public static void sendNewInfoBroadcast(Context context) {
		Intent intent = new Intent("tuanduibao.action.receiver.TRANSACT_PRIZE_COMPLETE");
		context.sendBroadcast(intent);
	}
	

}
