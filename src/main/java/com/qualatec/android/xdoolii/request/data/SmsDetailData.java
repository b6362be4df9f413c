/*
 * Holds one message of a short-message thread in read-only fields. getContent(Context) turns the
 * stored HTML text into display text in two steps: it parses the HTML first, then passes the
 * result to Utils.getTransferContent.
 */
package com.qualatec.android.xdoolii.request.data;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.Utils;

public class SmsDetailData {

    private int     id;

    private int     senderId;

    private String  sendTime;

    private String  content;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the senderId
     */
    public int getSenderId() {
        return senderId;
    }

    /**
     * @return the sendTime
     */
    public String getSendTime() {
        return sendTime;
    }

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @return the content
     */
    public CharSequence getContent(Context context) {
        // The order is fixed: getTransferContent receives the already parsed string, not the raw
        // HTML.
        return Utils.getTransferContent(context, Utils.parseHtmlContent(content));
    }
}
