/*
 * Builds the comment.do request that posts a comment on a substance or circle item. The
 * constructor writes the item id, operator id, comment text and type into paramStr, and the
 * inherited parseBody reads the result.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.util.HashMap;

/**
 * 评论信息发送请求
 */
public class CommentSendRequest extends ExtendsRequest {

    public CommentSendRequest(Context context, int id, String comment, CommentType type,
                              int replyToId, int commentId) {
        super(context);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("oid", getOperatorId());
        // Passing INVALID_ID (-1) as replyToId sends a top-level comment: replyToId and commentId
        // are then both left out, so the commentId argument is ignored.
        if (replyToId != INVALID_ID) {
            map.put("replyToId", replyToId);
            map.put("commentId", commentId);
        }
        map.put("comment", comment);
        map.put("type", type.getTypeValue());

        paramStr = paramToString(map);
    }

    @Override
    public String getRequestUrl() {
        return getReqParam("comment.do", paramStr);
    }

    /**
     * 评论类型
     */
    public enum CommentType {
        COMMENT_SUBSTANCE(0), COMMENT_CIRCLE(1);

        private int value;

        private CommentType(int value) {
            this.value = value;
        }

        protected int getTypeValue() {
            return value;
        }
    }
}
