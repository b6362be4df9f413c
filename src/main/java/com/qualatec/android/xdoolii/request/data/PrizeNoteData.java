/*
 * Holds one prize record with id, image URL, name, bean amount and exchange quantity. It offers
 * getters only, and both counts are longs.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public class PrizeNoteData implements Serializable{

	private static final long serialVersionUID = 2983590927447743990L;
	private int id;
	private String imageUrl;
	private String prizeName;
	private long gooliiBeans;
	private long exchangeQuantity;
	
	public int getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}


	public String getPrizeName() {
		return prizeName;
	}


	public long getGooliiBeans() {
		return gooliiBeans;
	}


	public long getExchangeQuantity() {
		return exchangeQuantity;
	}
}
