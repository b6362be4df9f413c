/*
 * Holds an operator's profile fields, an attention flag and a numeric status. isOperatorValid
 * compares that status against a nested enum. Only entryDays and starLevel have setters; no setter
 * in this class writes the rest.
 */
package com.qualatec.android.xdoolii.request.data;

public class OperatorInfoData {
	/**
	 * Maps each status to the int stored in stauts: PERSONAL_STATUS_OUT_DUE is 0 and
	 * PERSONAL_STATUS_VALID is 1.
	 */
	public enum OperatorStatus {
		PERSONAL_STATUS_OUT_DUE(0), PERSONAL_STATUS_VALID(1), ;

		private int value;

		private OperatorStatus(int value) {
			this.value = value;
		}

		/**
		 * Protected, yet OperatorInfoData can call it because the enum is nested in it.
		 */
		protected int getStatusValue() {
			return value;
		}
	}

	private String entryDays;
	private String starLevel;

	private String NM;
	private String STE;
	/**
	 * Starts as "" rather than null, so getPhone gives "" until the field is set.
	 */
	private String phone = "";
	private int BL;
	private String IMG = "";
	private String DNAME;

	private boolean isAttention;
	/**
	 * Raw status code compared in isOperatorValid.
	 */
	private int stauts;
	public String getEntryDays() {
		return entryDays;
	}

	public void setEntryDays(String entryDays) {
		this.entryDays = entryDays;
	}

	public String getStarLevel() {
		return starLevel;
	}

	public void setStarLevel(String starLevel) {
		this.starLevel = starLevel;
	}

	public String getNM() {
		return NM;
	}

	public String getSTE() {
		return STE;
	}

	public String getPhone() {
		return phone;
	}

	public int getBL() {
		return BL;
	}

	public String getIMG() {
		return IMG;
	}

	public String getDNAME() {
		return DNAME;
	}

	/**
	 * True only when stauts is 1. A value of 0, or any code outside the enum such as 2, gives
	 * false.
	 */
	public boolean isOperatorValid() {

		return stauts == (OperatorStatus.PERSONAL_STATUS_VALID.getStatusValue());
	}


	public boolean isAttention() {
		return isAttention;
	}
}
