package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

/** Stand-in for Umeng share's WeChat chat content (not served). */
public class WeiXinShareContent extends BaseShareContent {
}
