/*
 * Marks an image entry whose null flag is fixed at construction. The image name can be set later.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public class SendImgData implements Serializable {

    private static final long serialVersionUID = 5229530970421857934L;

    private boolean nullImg = false;
    private String imgName;

    /**
     * There is no setter for nullImg, so this choice is final for the object.
     */
    public SendImgData(boolean isNull) {
        this.nullImg = isNull;
    }

    public boolean isNullImg() {
        return nullImg;
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String name) {
        this.imgName = name;
    }

}
