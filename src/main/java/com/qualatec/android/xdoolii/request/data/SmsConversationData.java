package com.qualatec.android.xdoolii.request.data;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.Utils;

/**
 * Conversation summary whose content holds the raw HTML string; getContent(Context) gives the
 * converted form.
 */
public class SmsConversationData {

    private int     taId;
    private String  taName;
    private String  sendTime;
    private String  content;
    private String  taAvatarUrl;
    private int     unReadNum;

    /**
     * @return the taId
     */
    public int getTaId() {
        return taId;
    }

    /**
     * @return the taName
     */
    public String getTaName() {
        return taName;
    }

    /**
     * @return the sendTime
     */
    public String getSendTime() {
        return sendTime;
    }

    /**
     * @param time the sendTime to set
     */
    public void setSendTime(String time) {
        sendTime = time;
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
        // The HTML is parsed first, and only that result goes to getTransferContent. getContent()
        // returns the stored string unchanged.
        return Utils.getTransferContent(context, Utils.parseHtmlContent(content));
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the taAvatarUrl
     */
    public String getTaAvatarUrl() {
        return taAvatarUrl;
    }

    /**
     * @return the unReadNum
     */
    public int getUnReadNum() {
        return unReadNum;
    }

    /**
     * @param num the unReadNum to set
     */
    public void setUnReadNum(int num) {
        unReadNum = num;
    }
}
