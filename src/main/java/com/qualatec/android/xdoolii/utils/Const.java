/*
 * Gathers app-wide constants in one place: broadcast action strings, Bundle keys, activity request
 * and result codes, and build-stage settings. One private field, PUBLISH_STATUS, selects the
 * stage. LOG_OPEN, SERVER_PATH and PUSH_PREFIX are computed from it once, when the class
 * initializes. isProduceMode runs the same test each time it is called. To change stage, edit that
 * single field and rebuild.
 */
package com.qualatec.android.xdoolii.utils;

public class Const {
	
	public static final int ID_START = -1;
	public static final int PAGE_START = 1;
	
	//////////////////////////////////////Start 消息
	public static final String TDB_TRANSACT_SEND_ACTION = "tuanduibao.action.receiver.TRANSACT_SEND_RECEIVER";
	/**
	 * Senders and receivers match on the exact text of these action strings. Editing a value
	 * breaks delivery unless every place that uses the same text changes with it.
	 */
	public static final String TDB_PRIZE_COMPLETE_ACTION = "tuanduibao.action.receiver.TRANSACT_PRIZE_COMPLETE";
	public static final String TDB_UPDATE_PRAISE_AND_REVIEW = "tuanduibao.action.receiver.UPDATE_PRAISE_AND_REVIEW";
	public static final String TDB_ATTENTION_CHANGED_ACTION = "tuanduibao.action.receiver.ATTENTION_CHANGED_RECEIVER";
	public static final String TDB_SMS_TRANSFER_ACTION = "tuanduibao.action.receiver.SMS_TRANSFER_RECEIVER";
	
	public static final String TDB_HP_NUM_REFRESH_ACTION = "tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER";
	public static final String TDB_HP_NUM_REFRESH_DIRECTLY_ACTION = "tuanduibao.action.receiver.HP_NUM_REFRESH_DIRECTLY_RECEIVER";
	
	public static final String TDB_RSTART_FORCE_CLOSE = "tuanduibao.action.app.RSTART_FORCE_CLOSE";
	public static final String TDB_DOWNLOAD_DEPART_MEMBER = "tuanduibao.action.receiver.DOWNLOAD_DEPART_MEMBER";
	public static final String TDB_DOWNLOAD_USER_AVATAR = "tuanduibao.action.avatar.DOWNLOAD_USER_AVATAR";
	public static final String TDB_OPEN_CENTER = "tuanduibao.action.receiver.OPEN_CENTER"; //点击消息推送时，打开“主页”
	
	public static final String TDB_DELETE_DOWNLOAD  = "tuanduibao.action.local.DELETE_DOWNLOAD";
	public static final String BUNDLE_DELETE_DOWNLOAD_FORCE  = "tdb_delete_doload_force";
	public static final int DOWNLOAD_RECEIVER_FORCE = 0;

	public static final String TDB_UMENG_REGISTER_CALLBACK = "tuanduibao.action.umeng.REGISTER_CALLBACK";
	//////////////////////////////////////End 消息
	
	//////////////////////////////////////Start 通知
	public static final String TDB_UPDATE_VOICE_ISREAD = "tuanduibao.action.receiver.UPDATE_VOICE_ISREAD";
	//////////////////////////////////////End 通知

	//////////////////////////////////////Start 金币
	public static final String TDB_UPDATE_CURRENCY_ACTION = "tuanduibao.action.currency.UPDATE_CURRENCY";
	
	public static final String TDB_UPDATE_CURRENCY_DIRECTLY_ACTION = "tuanduibao.action.currency.UPDATE_CURRENCY_DIRECTLY";
	//////////////////////////////////////End 金币

	//////////////////////////////////////Start bundle
	//发票类型
	//0：企业（我的发忽略该项），1：部门，2：（个人）忽略该项
	public static final String BUNDLE_ACCOUNT_TYPE = "account_type"; 
	public static final int ACCOUNT_TYPE_COMPANY = 0; 
	public static final int ACCOUNT_TYPE_DEPART = 1; 
	public static final int ACCOUNT_TYPE_PERSONAL = 2; 
	//////////////////////////////////////End bundle

	//////////////////////////////////////Start requestCode
	public static final int REQUST_CODE_UPDATE = 1;
	/**
	 * Request codes run from 1 to 26 with no repeats, so a result handler can tell each launch
	 * apart by code alone.
	 */
	public static final int REQUST_CODE_AVATAR_TAKE_PHOTO = 2;
	public static final int REQUST_CODE_AVATAR_GALLERY = 3;
	public static final int REQUST_CODE_AVATAR_CROP = 4;
	public static final int REQUST_CODE_SIGNATURE = 5;
	public static final int REQUST_CODE_SELECT_PERSON = 6;
	public static final int REQUST_CODE_DELETE_PERSON = 7;
	public static final int REQUST_CODE_SELECT_REASON = 8;
	public static final int REQUST_CODE_SELECT_CONTENT = 9;
	public static final int REQUST_CODE_SMS_NEW = 10;
	public static final int REQUST_CODE_UPDATE_AVATAR = 11;
	public static final int REQUST_CODE_DETAIL_CHANGE_ATTENTION = 12;
	public static final int REQUST_CODE_DETAIL_MEMBER_REFRESH = 13;
	public static final int REQUST_CODE_SEARCH_PERSION = 14;
	public static final int REQUST_CODE_SELECT_OPERATOR_PERSION = 15;
	public static final int REQUST_CODE_SELECT_COPY_SEND_PERSION = 16;
	public static final int REQUST_CODE_DELETE_OPERATOR_PERSION = 17;
	public static final int REQUST_CODE_DELETE_COPY_SEND_PERSION = 18;

	public static final int REQUST_CODE_GET_CAMERA_PICTURE = 19;
	public static final int REQUST_CODE_SELECT_PHOTO = 20;
	public static final int REQUST_CODE_VIEW_SELECT_PHOTO = 21;
	public static final int REQUST_CODE_ALTER_PHONE = 22;
	public static final int REQUST_CODE_DISTRIBUTE = 23;
	public static final int REQUST_CODE_ACCOUNT_DETAIL = 24;
	public static final int REQUST_CODE_COLLEAGUE_CIRCLE_PUBLISH = 25;
	public static final int REQUST_CODE_COLLEAGUE_CIRCLE_DETAIL_CHANGE = 26;
	//////////////////////////////////////End requestCode
	
	//////////////////////////////////////Start resultCode
	public static final int RESULT_TAKE_PHOTO = 1001;
	/**
	 * Together with RESULT_TAKE_PHOTO, these result codes start at 1001. That keeps them apart
	 * from the request codes and from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_TAKE_PHOTO_FINISH = 1002;
	public static final int RESULT_VIEW_TRANSACT_PHOTO_DELETE = 1003;
	//////////////////////////////////////End resultCode

	
	//////////////////////////////////////Start business
	public static final int TRANSACT_MAX_PIC_NUM = 4;
	
	/**
	 * None of the stage ids is final. They are compared only with PUBLISH_STATUS, both in the
	 * derived constants below and in isProduceMode.
	 */
	static int PUBLISH_STATUS_DEV = 0;
	private static int PUBLISH_STATUS_TEST = 1;
	private static int PUBLISH_STATUS_PRODUCE = 2;
	
	/**
	 * Set to production here, so LOG_OPEN is false, SERVER_PATH is the first host, PUSH_PREFIX is
	 * empty and isProduceMode returns true. Static fields initialize from top to bottom, so this
	 * field must stay above the fields computed from it.
	 */
	private static int PUBLISH_STATUS = PUBLISH_STATUS_PRODUCE;
	
	/**
	 * This is fixed once, at class initialization. Because it is final, it would not follow a
	 * later change to PUBLISH_STATUS, whereas isProduceMode would.
	 */
	public static final boolean LOG_OPEN = PUBLISH_STATUS != PUBLISH_STATUS_PRODUCE;
	/**
	 * Production selects the first host and test the second. Any other value, including
	 * development, falls to the port-8080 host. Every choice ends in the same servlet path.
	 */
	public static final String SERVER_PATH = PUBLISH_STATUS == PUBLISH_STATUS_PRODUCE ? //正式版
									  "http://www.app-server.example/servlet/ci/0/" :
										PUBLISH_STATUS == PUBLISH_STATUS_TEST ? //测试版
									  "http://192.168.1.11/servlet/ci/0/" :
									  "http://192.168.1.197:8080/servlet/ci/0/"; //开发版
	
	/**
	 * The nested choice works the same way as SERVER_PATH. With the empty production prefix, any
	 * name built with it is just the bare name.
	 */
	public static final String PUSH_PREFIX = PUBLISH_STATUS == PUBLISH_STATUS_PRODUCE ? 
								         		""
								         		: PUBLISH_STATUS == PUBLISH_STATUS_TEST ? //测试版
								         		"v4_" 
								         		: 
								         		"t_v4_"; //开发版
	/**
	 * false为旧版交易
	 */
	public final static  boolean USE_NEW = false;
	
	/**
	 * MobclickAgentUtils calls this to decide whether an analytics event is sent.
	 */
	public static boolean isProduceMode() {
		return PUBLISH_STATUS == PUBLISH_STATUS_PRODUCE;
	}
	
}
