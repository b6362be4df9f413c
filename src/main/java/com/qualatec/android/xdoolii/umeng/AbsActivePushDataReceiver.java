package com.qualatec.android.xdoolii.umeng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualatec.android.xdoolii.umeng.entity.PushData;
import com.qualatec.android.xdoolii.utils.Utils;

/**
 * Receiver a screen registers while it shows the kind of push data it handles. It runs before
 * DefaultPushDataReceiver (higher priority) and stops the ordered broadcast, so no notification
 * is posted for data the screen already shows.
 */
public abstract class AbsActivePushDataReceiver<T extends PushData> extends BroadcastReceiver {

	protected abstract void process(T data);

	protected abstract String getLogTag();

	/** One of the UmengPushConst.ACTION_PUSH_* actions. */
	protected abstract String getAction();

	public IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter(getAction());
		filter.setPriority(UmengPushConst.ACTIVE_RECEIVER_PRIORITY);
		return filter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!getAction().equals(intent.getAction())) {
			return;
		}
		T data = (T) intent.getSerializableExtra(UmengPushConst.EXTRA_PUSHDATA);
		Utils.logh(getLogTag(), "active receiver: " + data);
		process(data);
		if (isOrderedBroadcast()) {
			abortBroadcast();
		}
	}
}
