/*
 * Carries one announcement list item with an id, text fields and a read flag. The read flag is the
 * only field with a setter, so read state can be changed locally.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public class AnnouncementData implements Serializable {
	private static final long serialVersionUID = 73242000870964345L;
	private int ID;
	private String TIT;
	private String CRO;
	private String CTE;
	private boolean isRead;

	public int getID() {
		return ID;
	}

	public String getTIT() {
		return TIT;
	}

	public String getCRO() {
		return CRO;
	}

	public boolean isRead() {
		return isRead;
	}

	/**
	 * Changes only the local flag; nothing else in this class acts on it.
	 */
	public void setRead(boolean read) {
		isRead = read;
	}

	public String getCTE() {
		return CTE;
	}
}
