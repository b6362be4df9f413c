/*
 * Handles the logo image for the current user. It is stored under
 * externalFilesDir/membership/<user id>/avatar/5, where 5 is the IMG_COM_LOGO code, and saved at
 * the default quality 100.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.FileUtils;

public class ImageDataLogo extends ImageDataBase {

    public ImageDataLogo(Context context, String imageName) {
        this(context, imageName, 0, 0);
    }

    public ImageDataLogo(Context context, String imageName, int imageWidth, int imageHeight) {
        super(context, imageName, ImageDataBase.IMG_COM_LOGO, imageWidth, imageHeight);
        
    }

    @Override
    protected String getLocalPath() {
        String ret = null;
        // Type code 5 keeps the logo apart from the avatar folders 0 and 1 of the same user.
        // Unlike the avatar classes, this type does not delete earlier files on save.
        ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "membership", String.valueOf(getOid()), "avatar", String.valueOf(IMG_COM_LOGO));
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
        return ImageDataLogo.class.getSimpleName();
    }

}
