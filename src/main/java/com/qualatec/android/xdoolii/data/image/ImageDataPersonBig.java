/*
 * Handles a customer's large avatar, stored in externalFilesDir/membership/<customerId>/avatar/0.
 * The name default.jpg maps to the bundled default picture without any cache or disk lookup. Each
 * save deletes every other file in that folder, so only the current avatar remains.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.FileUtils;

import java.io.File;

public class ImageDataPersonBig extends ImageDataBase {

    public ImageDataPersonBig(Context context, int customerId, String imageName) {
        // customerId becomes the owner id, in place of the logged-in user used by the non-avatar
        // types.
        this(context, customerId, imageName, 0, 0);
    }

    public ImageDataPersonBig(Context context, int customerId, String imageName, int imageWidth, int imageHeight) {
        super(context, customerId, imageName, ImageDataBase.IMG_PERSONNEL_BIG, imageWidth, imageHeight);
    }

    @Override
    public Drawable getImageCacheOrLocal() {
        // Only this method is short-circuited; getImageContainer still requests the URL for
        // default.jpg.
        return "default.jpg".equals(getImageName()) ? context.getResources()
                .getDrawable(R.drawable.default_personnel) : super.getImageCacheOrLocal();
    }

    @Override
    protected String getLocalPath() {
        String ret = null;
        ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "membership", String.valueOf(getOid()), "avatar", String.valueOf(IMG_PERSONNEL_BIG));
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
        return ImageDataPersonBig.class.getSimpleName();
    }

    @Override
    protected void saveBitmap(Bitmap bitmap) {
        // Writes first, then cleans up. The path is recomputed, its parent folder listed, and each
        // file whose name differs from getCusPicName(imageName) deleted. If the folder holds an
        // earlier avatar and the new one, only the earlier one is removed. An empty name deletes
        // nothing.
        super.saveBitmap(bitmap);
        String localPath = getLocalPath();
        File directory = localPath == null ? null : new File(localPath).getParentFile();
        if (directory != null) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    String imageName = getImageName();
                    if (!imageName.isEmpty() && !file.getName().equals(FileUtils.getCusPicName(imageName))) {
                        Log.i(getTag(),"loadAvatar id: "+getOid()+" delete old : "+file.getName()+" and new file: "+imageName);
                        file.delete(); //删除旧的头像
                    }
                }
            }
        }
    }
}
