/*
 * Holds the server base address and endpoint URLs formed by appending paths to it.
 */
package com.qualatec.android.xdoolii.network;

public class ServerInfo {
    /** 服务器地址*/
    public static final String SERVER_URL = "http://203.0.113.10:8081/wfarm/";

    //优秀推荐
    public static final String REQUEST_HOT_AREA = SERVER_URL+"getHotAreaList/json/1";


}
