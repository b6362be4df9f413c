/*
 * Handles small forwarded images. They are stored flat by name under externalFilesDir/send/small
 * and saved at quality 90. The type code is 8, one below the large variant's 9.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.FileUtils;

public class ImageDataSendSmall extends ImageDataBase {

    public ImageDataSendSmall(Context context, String imageName) {
        this(context, imageName, 0, 0);
    }

    public ImageDataSendSmall(Context context, String imageName, int imageWidth, int imageHeight) {
        super(context, imageName, ImageDataBase.IMG_SEND_SMALL, imageWidth, imageHeight);
    }

    @Override
    protected String getLocalPath() {
        String ret = null;
        // The directory is created on every call. If that fails the path is null, and
        // saveToLocalPath then returns null.
        ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "send","small");
        if (FileUtils.makeDirs(ret)) {
            ret = FileUtils.getFilePathName(ret,
                FileUtils.getCusPicName(getImageName()));
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    protected String getTag() {
        return ImageDataSendSmall.class.getSimpleName();
    }

    @Override
    protected int getBitmapSaveQuality() {
        return 90;
    }

}
