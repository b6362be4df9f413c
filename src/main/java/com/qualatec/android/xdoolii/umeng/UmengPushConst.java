/*
 * Holds the shared constants for push handling: message type codes, task states, payload field
 * names, broadcast action strings, intent extra keys, and the prefixes and alias type used to
 * register the device. The receiver and the service proxy both read the click action, the two
 * extra keys and the tag and alias values from here.
 */
package com.qualatec.android.xdoolii.umeng;

import com.qualatec.android.xdoolii.utils.Const;

public interface UmengPushConst {

	int ACTIVE_RECEIVER_PRIORITY = 100;
	
	/** uemng notificaiton type */
	int MSG_TYPE_SMS = 4;

	int MSG_TYPE_RECEIVE = 1;

	int MSG_TYPE_DISTRIBUTION = 2;

	int MSG_TYPE_ANNOUNCE = 3;

	int MSG_TYPE_EVENTTASK = 5;
	
	int MSG_TYPE_PARISE = 6;
	
	int MSG_TYPE_COMMENT = 7;
	
	/**
	 * Values for the relationType field.
	 */
	int RELATION_TYPE_SUBSTANCE = 0;
	
	int RELATION_TYPE_CIRCLE = 1;
	/**
	 * 0 新建 1 进行 2 完成 3 激活 4 延时
	 */
    int MSG_TASK_TYPE_NEW = 0;
    
    int MSG_TASK_TYPE_SUPERVISE = 1;
    
    int MSG_TASK_TYPE_COMPLETE = 2;
    
    int MSG_TASK_TYPE_ACTOVE = 3;
    
    int MSG_TASK_TYPE_REMIND = 4;
	
	String MSG_FIELD_TYPE = "type";
	
	String MSG_FIELD_SENDER_ID = "senderId";

	String MSG_FIELD_RECEIVE_ID = "substanceId";

	String MSG_FIELD_ANNOUNCE_ID = "bbsId";

	String MSG_FIELD_TITLE = "msgTitle";

	String MSG_FIELD_CONTENT = "msgContent";
	
	String MSG_FIELD_TASK_TYPE = "taskType";
	
	String MSG_FIELD_TASK_ID = "taskId";
	
	String MSG_FIELD_CIRCLE_ID = "circleId";
	
	String MSG_FIELD_RELATION_TYPE = "relationType";
	
	/** action */
	String ACTION_PUSH_PRAISE_RECEIVED = "com.qualatec.tdb.action.PRAISE_RECEIVED";
	
	String ACTION_PUSH_COMMENT_RECEIVED = "com.qualatec.tdb.action.COMMENT_RECEIVED";
	
	String ACTION_PUSH_EVENTTASK_RECEIVED = "com.qualatec.tdb.action.EVENTTASK_RECEIVED";
	
	String ACTION_PUSH_ANNOUNCE_RECEIVED = "com.qualatec.tdb.action.ANNOUNCE_RECEIVED";

	String ACTION_PUSH_DISTRIBUTE_RECEIVED = "com.qualatec.tdb.action.DISTRIBUTE_RECEIVED";

	String ACTION_PUSH_RECEIVE_RECEIVED = "com.qualatec.tdb.action.RECEIVE_RECEIVED";

	String ACTION_PUSH_SMS_RECEIVED = "com.qualatec.tdb.action.SMS_RECEIVED";

	/**
	 * Used both as the notification's click broadcast and as the onReceive branch that routes the
	 * tap to a screen.
	 */
	String ACTION_PUSH_NOTIFICATION_CLICK = "com.qualatec.tdb.action.NOTIFICATION_CLICK";

	/** intent extra */
	String FLAG_STARTED_FROM_PUSH = "sfpush";

	String EXTRA_PUSHDATA = "pushdata";
	
	/**
	 * Tags and alias share this prefix: tags append the company or department id, and the alias
	 * appends the user id.
	 */
	String UPLOAD_TAG_PREFIX = Const.PUSH_PREFIX;

	String UPLOAD_ALIAS_PREFIX = Const.PUSH_PREFIX;
	
	/**
	 * Alias type passed to both addAlias and removeAlias, so removal matches what was added.
	 */
	String UPLOAD_ALIAS_TDB = "TDB";
}
