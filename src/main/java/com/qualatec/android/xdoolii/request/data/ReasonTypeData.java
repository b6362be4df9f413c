package com.qualatec.android.xdoolii.request.data;

/**
 * One giver in a label classification (getLabelClassifyStatisticsDetails.do).
 * JSON: {"id": int, "nm": string, "dname": string, "img": string, "count": int}: the operator's
 * id, name, department name, avatar file name and how many times they gave.
 */
public class ReasonTypeData {
	private int id;
	private String nm;
	private String dname;
	private String img;
	private int count;

	public int getId() {
		return id;
	}

	public String getNm() {
		return nm;
	}

	public String getDname() {
		return dname;
	}

	public String getImg() {
		return img;
	}

	public int getCount() {
		return count;
	}
}
