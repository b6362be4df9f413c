/*
 * Handles small images for people, departments and companies, chosen by the type code passed in
 * (default IMG_PERSONNEL_SMALL, value 1). Files live in
 * externalFilesDir/membership/<customerId>/avatar/<type code>, one folder per type, and each save
 * deletes every other file in that folder. An empty name is filled from the file already in the
 * folder. Static helpers map a transaction substance value to a type code and to a default
 * picture.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.data.TransactionInfoData.SubstanceType;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.File;

public class ImageDataPersonSmall extends ImageDataBase {

    public ImageDataPersonSmall(Context context, int customerId, String imageName) {
        // The type defaults to 1, the small personal avatar.
        this(context, customerId, imageName, IMG_PERSONNEL_SMALL, 0, 0);
    }

    public ImageDataPersonSmall(Context context, int customerId, String imageName, int operateType) {
        this(context, customerId, imageName, operateType, 0, 0);
    }

    public ImageDataPersonSmall(Context context, int customerId, String imageName, int operateType, int imageWidth, int imageHeight) {
        super(context, customerId, imageName, operateType, imageWidth, imageHeight);
    }
    
    /**
     * Personal and prize values both map to 1, department to 2 and company to 3. Any other value
     * falls back to 1 with a warning, so the result is always one of these three codes.
     */
    public static int getImageTypeByTransactSubstance(int intValue) {
        int ret;
        if (SubstanceType.SUBSTANCE_TYPE_PERSONAL.isCurrentType(intValue) || SubstanceType.SUBSTANCE_TYPE_PRIZE.isCurrentType(intValue)) {
            ret = IMG_PERSONNEL_SMALL;
        } else if (SubstanceType.SUBSTANCE_TYPE_DEPART.isCurrentType(intValue)) {
            ret = IMG_DEPART;
        } else if (SubstanceType.SUBSTANCE_TYPE_COMPANY.isCurrentType(intValue)) {
            ret = IMG_COMPANY;
        } else {
            ret = IMG_PERSONNEL_SMALL;
            Utils.logw("ImageDataPersonSmall","getImageType invalide parameter !!! " +intValue);
        }
        return ret;
    }

    public static int getDefaultImageByTransactSubstance(int intValue) {
        // Returns the personal default for every input; the argument is not read.
        return R.drawable.default_personnel;
    }
    
    @Override
    public Drawable getImageCacheOrLocal() {
        // The default picture applies only to default.jpg on type 1. Departments and companies
        // named default.jpg still go through the cache and disk.
        return "default.jpg".equals(getImageName()) && IMG_PERSONNEL_SMALL == getOperateType() ?  context.getResources()
                .getDrawable(R.drawable.default_personnel) : super.getImageCacheOrLocal();
    }

    @Override
    protected String getLocalPath() {
        String ret = null;
        ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "membership", String.valueOf(getOid()), "avatar", String.valueOf(getOperateType()));
        if (FileUtils.makeDirs(ret)) {
            String imgName = getImageName();
            // The first entry of the folder listing becomes the name. listFiles gives no order, so
            // this depends on the save cleanup leaving a single file. imageUrl was built from the
            // empty name and is not updated.
            if (imgName.isEmpty()) { //图片名为空时取目录中已有的文件
                 File pf =  new File(ret);
                 File[] files = pf.listFiles();
                 // An empty folder leaves the name empty, and the path is then built from that
                 // empty name.
                 if (files.length > 0) {
                     setImageName(files[0].getName());
                 }
            }
            ret = FileUtils.getFilePathName(ret,
                FileUtils.getCusPicName(getImageName()));
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    protected String getTag() {
        return ImageDataPersonSmall.class.getSimpleName();
    }
    

    @Override
    protected void saveBitmap(Bitmap bitmap) {
        // Same cleanup as the large avatar: after the write, every other file in this type's
        // folder is deleted, unless the name is empty.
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
