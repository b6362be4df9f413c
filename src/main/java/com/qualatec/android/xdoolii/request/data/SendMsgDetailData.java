/*
 * Holds the detail of one sent message as public fields. It is filled either field by field after
 * the empty constructor, or by copying from a TransactionInfoData.
 */
package com.qualatec.android.xdoolii.request.data;

import android.content.Context;

public class SendMsgDetailData {

    public String  id;
    public String  senderId;
    public String  senderName;
    public String  senderAvatar;
    public String  receiverName;
    public String  receiverIds;
    public int     receiverCount;
    public String  isReceiver;
    public String  sendNumberCount;
    public String  sendReason;
    public String  sendContent;
    public String  substanceType;
    public int     praiseNum;
    public String  praiseNames;
    public String  isPraised;
    public String  praiseIds;
    public String  createTimestamp;


    public SendMsgDetailData() {
    }

    /**
     * Copies only nine fields. The rest, such as senderId, senderAvatar, isPraised and praiseIds,
     * stay null or zero. The int id becomes its decimal text, so 42 becomes "42".
     */
    public SendMsgDetailData(Context context, TransactionInfoData info) {
        id = String.valueOf(info.id);
        senderName = info.senderName;
        receiverName = info.receiverName;
        receiverCount = info.receiverCount;
        sendNumberCount = info.sendNumberCount;
        sendReason = info.sendReason;
        // Takes the raw stored text, not the HTML-parsed CharSequence that the Context overload
        // returns.
        sendContent = info.getSendContent();
        praiseNum = info.praiseNum;
        praiseNames = info.praiseNames;
    }
}
