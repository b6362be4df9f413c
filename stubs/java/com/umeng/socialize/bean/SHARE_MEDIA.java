package com.umeng.socialize.bean;

/** Stand-in for Umeng share's platform list (not served): the platforms the app offers, with their names. */
public enum SHARE_MEDIA {
	WEIXIN("微信好友"), WEIXIN_CIRCLE("微信朋友圈");

	private final String label;

	SHARE_MEDIA(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
