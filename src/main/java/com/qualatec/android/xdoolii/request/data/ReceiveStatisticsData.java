/*
 * Pairs a title with a receiver count and can give the count as text.
 */
package com.qualatec.android.xdoolii.request.data;

public class ReceiveStatisticsData {
	private String title;
	private int receiverCount;
	public String getTitle() {
		return title;
	}
	public int getReceiverCount() {
		return receiverCount;
	}
	/**
	 * Decimal text of the count; 12 gives "12".
	 */
	public String getReceiverCountStr() {
		return String.valueOf(receiverCount);
	}
	
	
}
