package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

/** Stand-in for Umeng share's WeChat Moments content (not served). */
public class CircleShareContent extends BaseShareContent {
}
