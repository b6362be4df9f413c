/*
 * Screen that shows the supervise layout, clears pending event-task push notifications when
 * created, and broadcasts a refresh action when destroyed so that receivers can update a count.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.umeng.DefaultPushDataReceiver;
import com.qualatec.android.xdoolii.umeng.entity.PushData;

public class SuperviseActivity extends ParentActivity {

	/**
	 * 启动任务列表
	 * 
	 * @param context
	 */
	public static void startSuperviseActivity(final Context context) {
		// Static launcher: the given context starts this screen with a plain explicit intent that
		// carries no extras.
		Intent intent = new Intent(context, SuperviseActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supervise);
		DefaultPushDataReceiver.clearNotification(this, PushData.MessageType.TYPE_EVENTTASK);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The broadcast goes out after super.onDestroy, each time this screen is destroyed.
		Intent intent = new Intent("tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER");
		sendBroadcast(intent);
	}

}
