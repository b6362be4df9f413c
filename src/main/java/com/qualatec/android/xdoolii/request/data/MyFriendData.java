/*
 * Describes one friend entry through five public fields, which callers read and write directly,
 * plus a toString for logs. No getters or validation are provided.
 */
package com.qualatec.android.xdoolii.request.data;

import java.io.Serializable;

public class MyFriendData implements Serializable {

	private static final long serialVersionUID = 1869714848771364490L;
	public int ID;
	public String NM;
	public String IMG;
	public String DNAME;
	public String RANKINFO;
	
	/**
	 * Prints each field by its own name, so null strings show as "null".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MyFriendData [ID=").append(ID).append(", NM=")
				.append(NM).append(", IMG=").append(IMG).append(", DNAME=")
				.append(DNAME).append(", RANKINFO=").append(RANKINFO)
				.append("]");
		return builder.toString();
	}

	
}
