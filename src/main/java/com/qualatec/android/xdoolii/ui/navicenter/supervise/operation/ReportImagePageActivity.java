/*
 * Shows one report image full screen. The path comes from startReportImagePageActivity and goes to
 * ImageDataReportBig. An image already in the cache or on local storage is shown at once.
 * Otherwise getImageContainer loads it into the ImageView, and its callbacks change the view
 * visibility.
 */
package com.qualatec.android.xdoolii.ui.navicenter.supervise.operation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.data.image.ImageDataBase;
import com.qualatec.android.xdoolii.data.image.ImageDataReportBig;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Utils;

public class ReportImagePageActivity extends ParentActivity {

    /**
     * The path is handed over in an Intent extra and kept in this static field, so it is
     * still present when the screen is recreated.
     */
    private static String imgname;
    private ImageView imagePager;
    private ProgressBar progressBar;
    private ImageDataReportBig  imageDataReportBig;
    public static void startReportImagePageActivity(Activity activity,String path) {
        // Stored before launch; onCreate falls back to this value when the Intent has no "imgname"
        // extra.
        imgname = path;
        Intent intent = new Intent(activity, ReportImagePageActivity.class);
        intent.putExtra("imgname", path);
        activity.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_image_detail);
        imagePager = (ImageView) findViewById(R.id.report_pager);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        // The progress bar is shown until the image is displayed or loading ends.
        Utils.setVisible(progressBar);
        String extraName = getIntent().getStringExtra("imgname");
        if (extraName != null) {
            imgname = extraName;
        }
        imageDataReportBig = new ImageDataReportBig(ReportImagePageActivity.this, imgname);
        Drawable drawable = imageDataReportBig.getImageCacheOrLocal();
        // Null means neither the cache nor local storage has the image, so loading goes to
        // getImageContainer with imagePager as its target. Success and error are both handled by
        // the same visibility call.
        if(drawable==null){
            imageDataReportBig.getImageContainer(imagePager,new ImageDataBase.ImageDataLoadCallback() {
                @Override
                public void onSuccessResponse() {
                    Utils.setVisibleGone(imagePager,progressBar);
                    return;
                }
                @Override
                public void onPreExcute(){
                    Utils.setVisible(progressBar);
                    return;
                }
                @Override
                public void onErrorResponse(){
                    Utils.setVisibleGone(imagePager,progressBar);
                    return;
                }
            });

        }else{
            // The cached drawable is set directly, without a callback.
            Utils.setVisibleGone(imagePager,progressBar);
            imagePager.setImageDrawable(drawable);
        }

    }
}
