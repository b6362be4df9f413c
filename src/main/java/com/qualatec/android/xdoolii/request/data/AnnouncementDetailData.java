/*
 * Holds one announcement's full record: id, CONT, TIT and CTE. It offers read-only getters, and no
 * field is written by this class.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public class AnnouncementDetailData implements Serializable {
	private static final long serialVersionUID = 4367389476914555963L;
	private int ID;
	private String CONT;
	private String TIT;
	private String CTE;

	public int getID() {
		return ID;
	}

	public String getCONT() {
		return CONT;
	}

	public String getTIT() {
		return TIT;
	}

	public String getCTE() {
		return CTE;
	}
}
