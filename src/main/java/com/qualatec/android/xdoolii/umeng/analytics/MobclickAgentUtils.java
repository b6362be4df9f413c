/*
 * Sends UI click events to the Umeng analytics service through MobclickAgent. Each public static
 * method stands for one tracked click and passes a fixed event id to a shared private helper. The
 * helper sends nothing unless Const reports production mode, so development and test builds record
 * no events. The methods keep no state and may be called in any order with any Context.
 */
package com.qualatec.android.xdoolii.umeng.analytics;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.Const;
import com.umeng.analytics.MobclickAgent;

public class MobclickAgentUtils {
	
	/**
	 * Every public method goes through this gate. The event is forwarded only when
	 * Const.isProduceMode() is true; otherwise the call returns without doing anything.
	 */
	private static void onEventClick(Context context, String click) {
		if(Const.isProduceMode()) {
			MobclickAgent.onEvent(context, click);
		}
	}
	

	/**
	 * Event ids run from click1 to click21 in the order the methods are declared. The backend
	 * receives only the id string, never the method name. Renaming a method therefore leaves
	 * recorded data unchanged, while editing an id sends the event under a different key.
	 */
	public static void onEventClick2AccountDetail(Context context) {
		onEventClick(context, "click1");
	}
    public static void onEventClick2TransInfoDetail(Context context) {
    	onEventClick(context, "click2");
	}
    public static void onEventClick2PrizeDetail(Context context) {
    	onEventClick(context, "click3");
	}
    public static void onEventClick2TransReason(Context context) {
    	onEventClick(context, "click4");
	}
    public static void onEventClick2TransGambit(Context context) {
    	onEventClick(context, "click5");
	}
    public static void onEventClick2AllMemeberAvatarMode(Context context) {
    	onEventClick(context, "click6");
	}
    public static void onEventClick2ReceiveStatistics(Context context) {
    	onEventClick(context, "click7");
	}
    public static void onEventClick2MemberAll(Context context) {
    	onEventClick(context, "click8");
	}
    public static void onEventClick2MemberAttention(Context context) {
    	onEventClick(context, "click9");
	}
    public static void onEventClick2MemberReceiveMost(Context context) {
    	onEventClick(context, "click10");
	}
    public static void onEventClick2MemberSendMost(Context context) {
    	onEventClick(context, "click11");
	}
    public static void onEventClick2MemberNeedMost(Context context) {
    	onEventClick(context, "click12");

	}
    public static void onEventClick2MemberNew(Context context) {
    	onEventClick(context, "click13");

	}
    public static void onEventClick2HpMine(Context context) {
    	onEventClick(context, "click14");

	}
    public static void onEventClick2HpAttention(Context context) {
    	onEventClick(context, "click15");

	}
    public static void onEventClick2PrizesAll(Context context) {
    	onEventClick(context, "click16");

	}
    public static void onEventClick2PrizesMine(Context context) {
    	onEventClick(context, "click17");

	}
	public static void onEventClick2CirclePublic(Context context) {
		onEventClick(context, "click18");
	}
	public static void onEventClick2CircleMine(Context context) {
		onEventClick(context, "click19");
	}
	public static void onEventClick2CircleTa(Context context) {
		onEventClick(context, "click20");
	}
	public static void onEventClick2CirclePublish(Context context) {
		onEventClick(context, "click21");
	}
}
