package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

/**
 * One operator of the rank carousel (getCustomRankList.do) or the circle reminder
 * (getCircleRemind.do). JSON keys as the operators of getDepartmentTree.do:
 * {"id": int, "realName": string, "avatarUrl": string}. dispName is set in the app, not sent.
 */
public class RankData implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String realName;
	private String avatarUrl;
	private String dispName;

	public int getId() {
		return id;
	}

	public String getRealName() {
		return realName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}
}
