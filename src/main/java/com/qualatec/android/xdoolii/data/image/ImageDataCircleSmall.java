/*
 * Handles small circle images. They are stored flat by name under externalFilesDir/circle/small
 * and saved at quality 90. The current user is the owner, but only the URL builder uses that id.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.FileUtils;

public class ImageDataCircleSmall extends ImageDataBase {

    public ImageDataCircleSmall(Context context, String imageName) {
        // A 0 x 0 size means disk loads decode at full size.
        this(context, imageName, 0, 0);
    }

    public ImageDataCircleSmall(Context context, String imageName, int imageWidth, int imageHeight) {
        super(context, imageName, ImageDataBase.IMG_CIRCLE_SMALL, imageWidth, imageHeight);
    }

    @Override
    protected String getLocalPath() {
        String ret = null;
        // The directory is created on every call. If that fails the path is null, and
        // saveToLocalPath then returns null.
        ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "circle","small");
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
        return ImageDataCircleSmall.class.getSimpleName();
    }

    @Override
    protected int getBitmapSaveQuality() {
        return 90;
    }

}
