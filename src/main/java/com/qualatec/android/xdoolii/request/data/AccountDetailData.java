/*
 * Holds one account-detail entry (day name, count, balance, content) and answers whether a day
 * name is present, recording the first positive answer in a flag. No field but the day name has a
 * setter.
 */
package com.qualatec.android.xdoolii.request.data;

public class AccountDetailData{
	private String dayName;
	private String count;
	private int balance;
	private String content;
	
	//set once isDayNameValid() finds a day name
	private boolean isTimeSingle;
	
	public boolean isTimeSingle() {
		return isTimeSingle;
	}

	public String getDayName() {
		return dayName;
	}

	public String getCount() {
		return count;
	}

	public int getBalance() {
		return balance;
	}

	public String getContent() {
		return content;
	}

	public void setDayName(String day){
		dayName=day;
	}
	
	/**
	 * A null or empty name gives false, but a blank one such as " " counts as valid. A true result
	 * also sets isTimeSingle, which nothing here ever clears, even after setDayName(null).
	 */
	public boolean isDayNameValid(){
		boolean ret=dayName!=null && !dayName.isEmpty();
		if(ret)
			isTimeSingle=true;
		return ret;
	}
}
