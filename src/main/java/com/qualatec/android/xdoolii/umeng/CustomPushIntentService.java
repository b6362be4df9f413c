/*
 * Handles Umeng push messages: each message body is parsed from JSON, reported to UTrack as a
 * click, and its custom key-value extras are turned into a typed PushData. That object goes out as
 * an ordered broadcast limited to this app's package, with an action chosen by push type. After
 * it, a plain broadcast asks the home page counts to refresh. Any exception during parsing or
 * dispatch is logged as a warning, and the message is then dropped.
 */
package com.qualatec.android.xdoolii.umeng;

import android.content.Context;
import android.content.Intent;

import com.qualatec.android.xdoolii.umeng.entity.AnnouncePushData;
import com.qualatec.android.xdoolii.umeng.entity.CommentPushData;
import com.qualatec.android.xdoolii.umeng.entity.PraisePushData;
import com.qualatec.android.xdoolii.umeng.entity.PushData;
import com.qualatec.android.xdoolii.umeng.entity.ReceivePushData;
import com.qualatec.android.xdoolii.umeng.entity.SmsPushData;
import com.qualatec.android.xdoolii.umeng.entity.TaskPushData;
import com.qualatec.android.xdoolii.utils.Utils;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * 继承UmengBaseIntentService类的新Service。
 */
public class CustomPushIntentService extends UmengBaseIntentService {
    private static final String TAG = CustomPushIntentService.class.getName();

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The base service handles the message first, before the custom dispatch runs.
        super.onMessage(context, intent);

        try {
            String message = intent.getStringExtra("body");
            // The body extra is JSON text; if it is missing or malformed, the JSON constructor
            // throws and the catch below logs it.
            UMessage msg = new UMessage(new JSONObject(message));
            UTrack.getInstance(context).trackMsgClick(msg, false);
            Utils.logh(TAG, "message=" + message);      //消息体
            Utils.logh(TAG, "extra=" + msg.extra);      //获取自定义key-value
            dispatchMessage(context, msg.extra);
        } catch (Exception e) {
            Utils.logw(TAG, e.getMessage());
        }
    }

    private void dispatchMessage(Context context, Map<String, String> extra) {
        // When there are no extras, nothing is broadcast, not even the home page refresh.
        if (null != extra) {
            Intent iBroadcast = new Intent();
            PushData data = null;
            // RECEIVE and DISTRIBUTION both parse into ReceivePushData and differ only in their
            // broadcast action.
            switch (PushData.getPushDataType(extra)) {
                case TYPE_RECEIVE:
                    data = new ReceivePushData(extra);
                    iBroadcast.setAction("com.qualatec.tdb.action.RECEIVE_RECEIVED");
                    break;
                case TYPE_DISTRIBUTION:
                    data = new ReceivePushData(extra);
                    iBroadcast.setAction("com.qualatec.tdb.action.DISTRIBUTE_RECEIVED");
                    break;
                case TYPE_ANNOUNCE:
                    data = new AnnouncePushData(extra);
                    iBroadcast.setAction("com.qualatec.tdb.action.ANNOUNCE_RECEIVED");
                    break;
                case TYPE_SMS:
                    data = new SmsPushData(extra);
                    iBroadcast.setAction("com.qualatec.tdb.action.SMS_RECEIVED");
                    break;
                case TYPE_EVENTTASK:
                    data = new TaskPushData(extra);
                    iBroadcast.setAction("com.qualatec.tdb.action.EVENTTASK_RECEIVED");
                    break;
                case TYPE_PARISE:
                    data = new PraisePushData(extra);
                    iBroadcast.setAction("com.qualatec.tdb.action.PRAISE_RECEIVED");
                    break;
                case TYPE_COMMENT:
                    data = new CommentPushData(extra);
                    iBroadcast.setAction("com.qualatec.tdb.action.COMMENT_RECEIVED");
                    break;
            }
            Utils.logh(TAG, "resolved data:" + data.toString());
            iBroadcast.putExtra("pushdata", data);
            // Setting the package keeps delivery inside this app, and the ordered send delivers to
            // receivers one at a time in priority order.
            iBroadcast.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(iBroadcast, null);
            Utils.logh(TAG, "dispatch message : send broadcast completed.");

            //update home page num
            Intent i = new Intent("tuanduibao.action.receiver.HP_NUM_REFRESH_RECEIVER");
            context.sendBroadcast(i);
        }
    }


}
