/*
 * Supplies the filter for the transaction-send action, leaving performAction to subclasses that
 * handle those broadcasts.
 */
package com.qualatec.android.xdoolii.receiver;

import android.content.IntentFilter;

public abstract class TransactCompleteReceiver extends CustomerRefreshReceiver {

	@Override
	public IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("tuanduibao.action.receiver.TRANSACT_SEND_RECEIVER");
		return filter;
	}
	
	

}
