/*
 * App stages from init through login, device listing and connection; a static status starts at
 * INITING and setStatus sets it unchecked.
 */
package com.braravel.data;

public enum StatusMachine {
	INITING,
	NEED_AUTO_LOGIN,
	READLY_TO_LOGIN,
	LOGIN_SUCCESS,
	NEED_UPDATE_CONFIG_INFO,
	NEED_GET_DEVICES_LIST,
	NEED_REFRESH_DEVICES_LIST,
	GET_DEVICES_LIST_SUCCESS,
	NEED_AUTO_CONNECT,
	CONNECTING,
	CONNECTED;


    static StatusMachine status = INITING;
		
	public static void setStatus(StatusMachine needsetStatus) {
		status = needsetStatus;
	}
	
	public static StatusMachine getStatus() {
		return status;
	}
}
