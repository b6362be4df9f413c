package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;

import java.util.List;

/**
 * Stand-in for Umeng share's UMSocialService (not served): openShare shows a plain chooser of
 * the offered platforms, which a pick closes. Nothing leaves the machine.
 */
public class UMSocialService {

	private final SocializeConfig config = new SocializeConfig();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(BaseShareContent content) {
	}

	public void openShare(Activity activity, boolean forceLogin) {
		List<SHARE_MEDIA> offered = config.getOfferedPlatforms();
		CharSequence[] names = new CharSequence[offered.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = offered.get(i).toString();
		}
		new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// a pick closes the chooser; nothing is sent
			}
		}).show();
	}
}
