/*
 * A serializable record of one sent transaction, holding the sender, receivers, content, images,
 * voice, prize, counts, comments and praise state in mostly public fields. doPraiseRefresh updates
 * the praise state locally for the logged-in user, who is read from MainApp's global user data.
 * The nested SubstanceType enum maps kinds of transaction to the integer codes stored in
 * substanceType.
 */
package com.qualatec.android.xdoolii.request.data;

import android.content.Context;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionInfoData implements Serializable {

    private static final long           serialVersionUID = -2982249853774499833L;

    public int                          id;
    public int                          senderId;
    public String                       senderName;
    public String                       senderAvatar;
    public String                       receiverName;
    public String                       receiverIds;
    public String                       sendReason;
    private String                      sendContent;
    /**
     * Starts as an empty list rather than null, as does comments below.
     */
    public List<SendImgData>            sendImgs         = new ArrayList<SendImgData>();
    public String                       sendVoices;
    public int                          sendVoicesTime   = 0;
    public String                       balance;
    public String                       createTimestamp;
    public boolean                      isReceiver;
    public int                          prizeId;
    public String                       prizeName;
    public int                          gooliiBeans;
    public String                       sendNumberCount;
    public int                          receiverCount;
    public int                          commentCount;
    public int                          praiseNum;
    public String                       praiseNames;
    public boolean                      isPraised;
    public String                       praiseIds;
    public int                          substanceType;

    public boolean                      isReadVoice;
    public boolean                      isScreen;
    public List<ReviewInfoData> comments         = new ArrayList<ReviewInfoData>();

    /**
     * Acts only once per object, because isPraised is checked first and set at the end, so a
     * second call changes nothing. The post-increment tests the old count. With praiseNum 2 and
     * praiseNames "A,B", the count becomes 3 and ",C" is appended. With praiseNum 0, the count
     * becomes 1 and both lists are replaced by the user's name and id alone.
     */
    public void doPraiseRefresh() {
        if (!isPraised) {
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
     * @return the sendContent
     */
    public String getSendContent() {
        return sendContent;
    }

    /**
     * @return the sendContent
     */
    public CharSequence getSendContent(Context context) {
        // Parses the HTML first and hands the plain result to getTransferContent for display.
        return Utils.getTransferContent(context, Utils.parseHtmlContent(sendContent));
    }

    /**
     * The codes are not consecutive (1, 4, 5, 8), so match them with isCurrentType or
     * getTypeValue, never with ordinal().
     */
    public enum SubstanceType {
        SUBSTANCE_TYPE_PERSONAL(1), SUBSTANCE_TYPE_DEPART(4), SUBSTANCE_TYPE_COMPANY(5), SUBSTANCE_TYPE_PRIZE(8);

        private int value;

        SubstanceType(int type) {
            value = type;
        }

        public int getTypeValue() {
            return value;
        }

        /**
         * Compares a raw stored code with this constant's code. For example,
         * SUBSTANCE_TYPE_DEPART.isCurrentType(4) is true, and isCurrentType(2) is false for every
         * constant.
         */
        public boolean isCurrentType(int type) {
            return type == getTypeValue();
        }

    }

}
