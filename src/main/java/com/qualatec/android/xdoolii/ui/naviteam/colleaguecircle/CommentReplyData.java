/*
 * Carries what is needed to write a reply to a circle comment: the input hint, the comment being
 * replied to, an insert position, and the target user's id and name. The fields are protected and
 * have no accessors, so code in the same package reads them directly.
 */
package com.qualatec.android.xdoolii.ui.naviteam.colleaguecircle;

import com.qualatec.android.xdoolii.request.data.circle.CircleInfoData;

public class CommentReplyData {
    protected   int                 replyCommentId;
    protected   int                 commentInsertPos;
    protected   int                 replyToId;
    protected   String              replyToName;
    protected   String              hint;
    protected   CircleInfoData      circleData;
    
    public CommentReplyData(final String hint, final int replyCommentId, final int commentInsertPos, final int replyToId, final String replyToName) {
        // Leaves circleData null for callers that have no post object to attach.
        this(hint, null, replyCommentId, commentInsertPos, replyToId, replyToName);
    }
    
    public CommentReplyData(final String hint, CircleInfoData circleData, final int replyCommentId, final int commentInsertPos, final int replyToId, final String replyToName) {
        this.hint = hint;
        this.circleData = circleData;
        this.replyCommentId = replyCommentId;
        this.commentInsertPos = commentInsertPos;
        this.replyToId = replyToId;
        this.replyToName = replyToName;
    }
}
