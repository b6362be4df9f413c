package com.qualatec.android.xdoolii.request.data;

/**
 * Share of one label classification in what an operator received (getLabelClassifyStatistics.do).
 * JSON: {"id": int, "name": string, "count": int, "rate": number}, rate a percentage 0-100 such
 * as 66.7; it is kept as the text sent, which the screen shows as is.
 */
public class ReasonStatisticsData {
	private int id;
	private String name;
	private int count;
	private String rate;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public String getRate() {
		return rate;
	}
}
