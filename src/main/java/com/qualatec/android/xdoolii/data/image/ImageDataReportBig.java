/*
 * Handles large report images. They are stored flat by name under externalFilesDir/supervise/big
 * and saved at quality 70. The current user is the owner, but only the URL builder uses that id.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.FileUtils;

public class ImageDataReportBig extends ImageDataBase {

    public ImageDataReportBig(Context context, String imageName) {
        this(context, imageName, 0, 0);
    }

    public ImageDataReportBig(Context context, String imageName, int imageWidth, int imageHeight) {
        super(context, imageName, ImageDataBase.IMG_REPORT_BIG, imageWidth, imageHeight);
    }

    @Override
    protected String getLocalPath() {
        String ret = null;
        // The directory is created on every call. If that fails the path is null, and
        // saveToLocalPath then returns null.
        ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "supervise","big");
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
        return ImageDataReportBig.class.getSimpleName();
    }

    @Override
    protected int getBitmapSaveQuality() {
        // The lowest save quality among the shown types.
        return 70;
    }

}
