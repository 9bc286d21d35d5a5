/*
 * Integer codes for a message's status fields; UNKNOW is -1.
 */
package com.ss.sspushsdk.enums;

public class Status {
	public static final int NOT_YET=0;
	public static final int LOCAL_YES=1;
	public static final int SERVER_YES=2;
	public static final int UNKNOW=-1;
}
