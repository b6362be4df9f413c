/*
 * One grid item: either a copy of a friend's ID, IMG and NM with a selection flag, or, when built
 * from null, the add tile marked by isAdd.
 */
package com.qualatec.android.xdoolii.ui.naviteam.attention;

import com.qualatec.android.xdoolii.request.data.MyFriendData;

class MyAttentionData extends MyFriendData {
    private static final long serialVersionUID = -5636845194614460169L;
    public boolean selected = false;
    public boolean isAdd;

    public MyAttentionData(MyFriendData data) {
        if (null == data) {
            this.isAdd = true;
        } else {
            this.ID = data.ID;
            this.IMG = data.IMG;
            this.NM = data.NM;
            this.isAdd = false;
        }
    }
}
