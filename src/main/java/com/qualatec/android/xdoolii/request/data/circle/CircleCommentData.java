/*
 * A comment on a circle post, which may reply to another user. Both constructors take the author
 * id and name from the logged-in user in MainApp's global data. isReplyToValid decides whether the
 * reply target is shown. getComment(Context) trims and HTML-parses the text for display, while the
 * plain getter returns the raw text.
 */
package com.qualatec.android.xdoolii.request.data.circle;

import android.content.Context;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.Serializable;

public class CircleCommentData implements Serializable {

    private static final long serialVersionUID = -8112800277023478878L;
    /**
     * Marks "no reply target"; the single-argument constructor leaves replyToId at this value.
     */
    private static final int INVALID_REPLY_TO_ID = 0;
    
    private int  id;
    private int  replyId;
    private String replyName;
    private int  replyToId = INVALID_REPLY_TO_ID;
    private String replyToName;
    private String comment;
    private String releaseTime;

    public CircleCommentData(String comment) {
        this.comment = comment;

        // Reads the user at construction, so MainApp's global data must already hold user data.
        // Later changes to that user do not reach existing comments.
        replyId = MainApp.getInstance().getGlobalData().getUserData().getID();
        replyName = MainApp.getInstance().getGlobalData().getUserData().getNM();
    }

    /**
     * Passing 0 as replyToId or a null replyToName yields a comment that isReplyToValid treats as
     * a plain comment.
     */
    public CircleCommentData(String comment, int replyToId, String replyToName) {
        this.comment = comment;

        replyId = MainApp.getInstance().getGlobalData().getUserData().getID();
        replyName = MainApp.getInstance().getGlobalData().getUserData().getNM();

        this.replyToId = replyToId;
        this.replyToName = replyToName;
    }

    public CharSequence getComment(Context context){
        // Throws if comment is null, for example after setComment(null). Surrounding spaces are
        // dropped first, so "  hi " is parsed as "hi".
        String normalStr = Utils.parseHtmlContent(comment.trim());
        return Utils.getTransferContent(context, normalStr);
    }
    
    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the replyId
     */
    public int getReplyId() {
        return replyId;
    }

    /**
     * @return the replyName
     */
    public String getReplyName() {
        return replyName;
    }

    /**
     * Both parts are required: id 7 with name "Ann" is valid, while id 7 with a null name, or id 0
     * with any name, is not.
     */
    public boolean isReplyToValid(){
        return replyToId != INVALID_REPLY_TO_ID && replyToName != null;
    }
    
    /**
     * @return the replyToId
     */
    public int getReplyToId() {
        return replyToId;
    }

    /**
     * @return the replyToName
     */
    public String getReplyToName() {
        return replyToName;
    }

    /**
     * @return the releaseTime
     */
    public String getReleaseTime() {
        return releaseTime;
    }
}
