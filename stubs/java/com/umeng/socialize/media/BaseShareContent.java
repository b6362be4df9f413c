package com.umeng.socialize.media;

/**
 * Stand-in for Umeng share's content base (not served): the title, text, link and image the app sets for one
 * platform. Nothing is sent, so nothing is kept.
 */
public abstract class BaseShareContent {

	public void setTitle(String title) {
	}

	public void setShareContent(String shareContent) {
	}

	public void setTargetUrl(String targetUrl) {
	}

	public void setShareImage(UMImage shareImage) {
	}
}
