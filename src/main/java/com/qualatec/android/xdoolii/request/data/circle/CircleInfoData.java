package com.qualatec.android.xdoolii.request.data.circle;

import android.content.Context;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CircleInfoData  implements Serializable  {
    /**
     * Changing this breaks reading instances serialized with the old value.
     */
    private static final long serialVersionUID = 6008165949120015899L;
    
    private String day;
    private String month;
    private String content;
    private int    id;
    private int    operatorId;
    private String operatorName;
    private String avatarUrl;
    private String time;
    private String[] circleImgs;
    private int circleImgsNum;
    
    
    private int    praiseNum;
    private String praiseNames;
    private boolean isPraised;
    private String praiseIds;
    private List<CircleCommentData> comments = new ArrayList<CircleCommentData>();
    private int    commentCount;
    
    /**
     * Only the Context constructor sets this; every other instance keeps false.
     */
    private boolean myPublishItem = false;// special item
    private boolean isScreen;
    
    public CircleInfoData() {
    }
    
    /**
     * Builds the special own-publish item. Only myPublishItem and time are set, so id, content,
     * images and counts stay at their defaults.
     */
    public CircleInfoData(Context context){
        myPublishItem = true;
        // Here time holds the str_list_sort_today resource text.
        time = context.getString(R.string.str_list_sort_today);
    }
    
    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }
    
    
    /**
     * @return whether this is the special own-publish item
     */
    public boolean isMyPublishItem() {
        return myPublishItem;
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
    public CharSequence getTransferContent(Context context) {
        return Utils.getTransferContent(context, Utils.parseHtmlContent(content));
    }
    
    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the operatorId
     */
    public int getOperatorId() {
        return operatorId;
    }

    /**
     * @param operatorId the operatorId to set
     */
    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * @param operatorName the operatorName to set
     */
    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    /**
     * @param avatarUrl the avatarUrl to set
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * @return the operatorName
     */
    public String getOperatorName() {
        return operatorName;
    }

    /**
     * @return the avatarUrl
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * @return the time
     */
    public String getTime() {
        return time;
    }

    /**
     * @return the month
     */
    public String getMonth() {
        return month;
    }

    /**
     * @return the day
     */
    public String getDay() {
        return day;
    }

    /**
     * @return the praiseNum
     */
    public int getPraiseNum() {
        return praiseNum;
    }

    
    
    /**
     * @return the praiseNames
     */
    public String getPraiseNames() {
        return praiseNames;
    }

    /**
     * Adds the current user to the praise list once
     */
    public void doPraiseRefresh() {
        if (!isPraised) {
            // Post-increment, so the test sees the old count. From 0 both lists are replaced with
            // the current user. Otherwise ",name" and ",id" are appended, so "A,B" becomes
            // "A,B,C".
            if (praiseNum++ > 0) {
                praiseNames += (","+MainApp.getInstance().getGlobalData().getUserData().getNM());
                praiseIds += (","+String.valueOf(MainApp.getInstance().getGlobalData().getUserData().getID()));
            } else {
                praiseNames = MainApp.getInstance().getGlobalData().getUserData().getNM();
                praiseIds = String.valueOf(MainApp.getInstance().getGlobalData().getUserData().getID());
            }
            isPraised = true;
        }
    }

    /**
     * @param praiseNum the praiseNum to set
     */
    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    /**
     * @return the praiseIds
     */
    public String getPraiseIds() {
        return praiseIds;
    }

    /**
     * @return the isPraised
     */
    public boolean getIsPraised() {
        return isPraised;
    }

    /**
     * @return the comments
     */
    public List<CircleCommentData> getComments() {
        return comments;
    }

    /**
     * add comments
     */
    public void addComments(CircleCommentData comment) {
        // commentCount goes up with every add and is never recomputed from comments.size().
        comments.add(comment);
        commentCount ++;
    }
    
    public void addComments(CircleCommentData comment, int position){
        // Inserts only when position < size. A position equal to size is ignored, so nothing can
        // be added to an empty list this way. A negative position makes ArrayList.add throw
        // IndexOutOfBoundsException.
        if (position < comments.size()) {
            comments.add(position, comment);
            commentCount ++;
        }
    }

    /**
     * @return the commentCount
     */
    public int getCommentCount() {
        return commentCount;
    }

    /**
     * @return the isScreen
     */
    public boolean isScreen() {
        return isScreen;
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content){
        this.content = content;
    }
    
    /**
     * @param time the time to set
     */
    public void setTime(String time){
        this.time = time;
    }
    
    public void setScreen(boolean isScreen){
        this.isScreen = isScreen;
    }
    
    /**
     * @return the circleImgs
     */
    public String[] getCircleImgs() {
        return circleImgs;
    }

    /**
     * @return the circleImgsNum
     */
    public int getCircleImgsNum() {
        return circleImgsNum;
    }
    
    /**
     * Updates only the count and leaves circleImgs alone, so the two can disagree.
     */
    public void setCircleImgsNum(int circleImgsNum){
        this.circleImgsNum = circleImgsNum;
    }
}
