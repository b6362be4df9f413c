/*
 * Handles large circle images. They are stored flat by name under externalFilesDir/circle/big and
 * saved at quality 90. The owner is the current user, but the owner does not appear in the path.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.FileUtils;

public class ImageDataCircleBig extends ImageDataBase {

    public ImageDataCircleBig(Context context, String imageName) {
        // A 0 x 0 size means disk loads decode at full size.
        this(context, imageName, 0, 0);
    }

    public ImageDataCircleBig(Context context, String imageName, int imageWidth, int imageHeight) {
        super(context, imageName, ImageDataBase.IMG_CIRCLE_BIG, imageWidth, imageHeight);
        
    }

    @Override
    protected String getLocalPath() {
        String ret = null;
        // The directory is created on every call. If that fails the path is null, and
        // saveToLocalPath then returns null.
        ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "circle","big");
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
        return ImageDataCircleBig.class.getSimpleName();
    }

    @Override
    protected int getBitmapSaveQuality() {
        return 90;
    }

}
