/*
 * Query key names kept as shared constants so callers spell each key the same way.
 */
package com.qualatec.android.xdoolii.request.param;

public interface RequestVarUrlKey {

	public static final String REQ_PAGE = "page";
	public static final String REQ_PAGE_SIZE = "pageSize";
	public static final String REQ_CID = "cid";
	
	public static final String REQ_ID = "id";
	public static final String REQ_TA_ID = "taid";
	public static final String REQ_TYPE = "type";
	/**
	 * REQ_OPERATOR_ID ("oid") and REQ_OPERATOR_ID_FULL ("operatorId") are two different keys, not
	 * aliases.
	 */
	public static final String REQ_OPERATOR_ID = "oid";
	public static final String REQ_OPERATOR_ID_FULL = "operatorId";
}
