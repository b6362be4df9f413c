/*
 * Keeps unread or pending counts for each message category, each with a plain getter and setter
 * and no checks or totals. The three counters marked @Deprecated, and all six of their accessors,
 * still read and write normally.
 */
package com.qualatec.android.xdoolii.request.data;

public class MesInfoCount {
	//分享圈消息
	private int circleNum;

	//私信
	private int smsNum;
	//公告
	private int announcementNum;
	//通知
	private int personalInfoNum;
	//顾力类
	private int needGuliNum;
	//未登录消息提醒
	private int notLoginNum;
	//常规靠谱账户未发送咕力消息提醒
	private int notSendNum;

	/**
	 * The annotation above the comment still applies to personalNum.
	 */
	@Deprecated
	//"我"模块（"我"、常规消息、我的关注、个人动态）
	private int personalNum;
	@Deprecated//个人动态
	private int eventTaskChangeNum;
	@Deprecated//我的关注
	private int myAttentionNum;

	public int getCircleNum() {
		return circleNum;
	}

	public void setCircleNum(int circleNum) {
		this.circleNum = circleNum;
	}

	public int getSmsNum() {
		return smsNum;
	}

	public int getAnnouncementNum() {
		return announcementNum;
	}

	/**
	 * Returns only the stored field; it is not summed from the other counters.
	 */
	@Deprecated
	public int getPersonalNum() {
		return personalNum;
	}

	public int getPersonalInfoNum() {
		return personalInfoNum;
	}

	public void setPersonalInfoNum(int personalInfoNum) {
		this.personalInfoNum = personalInfoNum;
	}

	public int getNeedGuliNum() {
		return needGuliNum;
	}

	public void setNeedGuliNum(int needGuliNum) {
		this.needGuliNum = needGuliNum;
	}

	public int getNotLoginNum() {
		return notLoginNum;
	}

	public void setNotLoginNum(int notLoginNum) {
		this.notLoginNum = notLoginNum;
	}

	public int getNotSendNum() {
		return notSendNum;
	}

	public void setNotSendNum(int notSendNum) {
		this.notSendNum = notSendNum;
	}

	@Deprecated
	public int getMyAttentionNum() {
		return myAttentionNum;
	}

	@Deprecated
	public int getEventTaskChangeNum() {
		return eventTaskChangeNum;
	}

	public void setSmsNum(int smsNum) {
		this.smsNum = smsNum;
	}

	public void setAnnouncementNum(int announcementNum) {
		this.announcementNum = announcementNum;
	}

	@Deprecated
	public void setPersonalNum(int personalNum) {
		this.personalNum = personalNum;
	}

	@Deprecated
	public void setMyAttentionNum(int myAttentionNum) {
		this.myAttentionNum = myAttentionNum;
	}

	@Deprecated
	public void setEventTaskChangeNum(int eventTaskChangeNum) {
		this.eventTaskChangeNum = eventTaskChangeNum;
	}
}
