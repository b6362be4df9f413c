/*
 * Handles prize images. They are stored flat by name in externalFilesDir/prize with no owner level
 * and saved at the default quality 100. The current user's id goes only to the URL builder.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.FileUtils;

public class ImageDataPrize extends ImageDataBase {

    public ImageDataPrize(Context context, String imageName) {
        this(context, imageName, 0, 0);
    }

    public ImageDataPrize(Context context, String imageName, int imageWidth, int imageHeight) {
        super(context, imageName, ImageDataBase.IMG_PRIZE, imageWidth, imageHeight);
        
    }

    @Override
    protected String getLocalPath() {
        String ret = null;
        // One folder serves all prizes, so two prizes with the same name resolve to the same file.
        ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "prize");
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
        return ImageDataPrize.class.getSimpleName();
    }
}
