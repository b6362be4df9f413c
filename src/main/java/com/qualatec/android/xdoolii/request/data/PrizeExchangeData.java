/*
 * Describes one prize on offer: id, name, image URL, summary, bean cost, start, end and exchange
 * quantity. Getters only; start, end and exchangeQuantity stay text, while the cost is an int.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public class PrizeExchangeData implements Serializable{
	private static final long serialVersionUID = 7478228236190967385L;
	private int id;
	private String prizeName;
	private String imageUrl;
	private String summary;
	private int gooliiBeans;
	private String start;
	private String end;
	private String exchangeQuantity;
	public int getId() {
		return id;
	}
	public String getPrizeName() {
		return prizeName;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getSummary() {
		return summary;
	}
	public int getGooliiBeans() {
		return gooliiBeans;
	}
	public String getStart() {
		return start;
	}
	public String getEnd() {
		return end;
	}
	public String getExchangeQuantity() {
		return exchangeQuantity;
	}
	
	
}
