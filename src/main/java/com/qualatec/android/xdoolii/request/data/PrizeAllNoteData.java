/*
 * Records one prize redemption: the bean amount as text, who redeemed (id, avatar, name), which
 * prize (id, name) and when. Every field has a plain getter and setter pair with no checks, so the
 * object can be filled step by step.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public class PrizeAllNoteData implements Serializable{

	private static final long serialVersionUID = 1944471541447638099L;
	
	/**
	 * A String here, while PrizeExchangeData uses int and PrizeNoteData uses long for the same
	 * name, so values are not directly comparable without parsing.
	 */
	private String gooliiBeans;
	private int operatorId;
	private String avatarUrl;
	private String convertName;
	private int prizeId;
	private String prizeName;
	/**
	 * Kept as text and never parsed or checked in this class.
	 */
	private String convertTimestamp;
	
	public String getGooliiBeans() {
		return gooliiBeans;
	}

	public void setGooliiBeans(String gooliiBeans) {
		this.gooliiBeans = gooliiBeans;
	}
	
	public int getOperatorId() {
		return operatorId;
	}


	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}


	public String getAvatarUrl() {
		return avatarUrl;
	}


	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}


	public String getConvertName() {
		return convertName;
	}


	public void setConvertName(String convertName) {
		this.convertName = convertName;
	}


	public int getPrizeId() {
		return prizeId;
	}


	public void setPrizeId(int prizeId) {
		this.prizeId = prizeId;
	}


	public String getPrizeName() {
		return prizeName;
	}


	public void setPrizeName(String prizeName) {
		this.prizeName = prizeName;
	}

	public String getConvertTimestamp() {
		return convertTimestamp;
	}


	public void setConvertTimestamp(String convertTimestamp) {
		this.convertTimestamp = convertTimestamp;
	}
}
