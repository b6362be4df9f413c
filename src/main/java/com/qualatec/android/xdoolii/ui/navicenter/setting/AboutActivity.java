/*
 * Shows the about screen with a fixed image and the app version, and lets the user share a title,
 * text, link and logo to Weixin chats or Weixin Moments. onCreate first binds and fills the views,
 * then registers two Weixin handlers with the Umeng social SDK, one of them set to the circle
 * target, and then attaches share content for both targets to mController. onShareClick later
 * limits and orders the share panel to those two targets and opens it, relying on the setup that
 * onCreate has already run.
 */
package com.qualatec.android.xdoolii.ui.navicenter.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.ui.parent.ParentActivity;
import com.qualatec.android.xdoolii.utils.Utils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class AboutActivity extends ParentActivity {

    TextView versionTv;
    ImageView image;
    /**
     * Umeng social service for the descriptor "com.umeng.share"; setShareContent attaches both
     * share contents to it, and onShareClick configures and opens its share panel.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    public static void startAboutActivity(Activity context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        initViews();
        updateViewsInfo();
        // The platform handlers are registered before the share contents are attached, and both
        // steps finish in onCreate before any share click can reach onShareClick.
        configPlatforms();
        setShareContent();
    }

    @Override
    protected void initViews() {
        super.initViews();
        image = (ImageView) findViewById(R.id.image);
        versionTv = (TextView) findViewById(R.id.tx_about_version);
    }

    @Override
    protected void updateViewsInfo() {
        super.updateViewsInfo();

        image.setImageResource(R.drawable.about);
        // The version name from Utils is inserted into the about version format string.
        versionTv.setText(getString(R.string.str_pc_about_version, Utils.getVersionName(this)));
    }


    private void configPlatforms() {
        addWXPlatform();
    }

    private void addWXPlatform() {
        String appId = "YOUR_WEIXIN_APP_ID";
        String appSecret = "YOUR_WEIXIN_APP_SECRET";

        UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
        wxHandler.addToSocialSDK();

        // A second handler with the same credentials is marked for the circle, so the SDK has
        // separate chat and Moments targets.
        UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    private void setShareContent() {
        String shareTitle = getString(R.string.str_pc_about_share_title);
        String shareContent = getString(R.string.str_pc_about_share_content);
        String shareUrl = getString(R.string.str_pc_about_share_url);
        UMImage localImage = new UMImage(this, R.drawable.logo);

        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(shareContent);
        weixinContent.setTitle(shareTitle);
        weixinContent.setTargetUrl(shareUrl);
        weixinContent.setShareImage(localImage);
        mController.setShareMedia(weixinContent);

        // The Moments content is given the same title, text, image and link as the chat content,
        // so both targets share identical material.
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(shareContent);
        circleMedia.setTitle(shareTitle);
        circleMedia.setShareImage(localImage);
        circleMedia.setTargetUrl(shareUrl);
        mController.setShareMedia(circleMedia);
    }

    public void onShareClick(View view) {
        // The panel offers only these two targets, and Moments is listed first.
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN);
        mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN);
        mController.openShare(this, false);

    }

}
