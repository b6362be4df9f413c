/*
 * Tells list loads apart: first load, pull-down refresh, or load more.
 */
package com.qualatec.android.xdoolii.ui.parent;

public enum DataRequestType {
	
	/** 第一次进入页面时加载数据  */
	DATA_REQUEST_INIT,
	
	/** 下拉刷新 */
	DATA_REQUEST_DOWN_REFRESH,
	
	/** 上搜索更多*/
	DATA_REQUEST_UP_REFRESH;

}
