/*
 * Fixes the attention-changed action as the filter, leaving performAction to subclasses that
 * handle those broadcasts.
 */
package com.qualatec.android.xdoolii.receiver;

import android.content.IntentFilter;

public abstract class AttentionChangedReceiver extends CustomerRefreshReceiver {

	@Override
	public IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("tuanduibao.action.receiver.ATTENTION_CHANGED_RECEIVER");
		return filter;
	}
	
	

}
