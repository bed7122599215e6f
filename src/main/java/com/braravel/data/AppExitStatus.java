/*
 * Holds one static, app-wide exit stage, starting at APP_EXIT_INIT; setStatus overwrites it
 * without checking the order of stages.
 */
package com.braravel.data;

public enum AppExitStatus {
	
	APP_EXIT_INIT,
	APP_EXIT_START,
	APP_EXIT_DEVICE_DISCONNECT_COMPLETELY,
	APP_EXIT_USER_LOGOUT_COMPLETELY,
	APP_EXIT_CLEAR_AND_SAVE_DATA_COMPLETELY;
	
	static AppExitStatus status = APP_EXIT_INIT;
		
	public static void setStatus(AppExitStatus needsetStatus) {
		status = needsetStatus;
	}
	
	public static AppExitStatus getStatus() {
		return status;
	}
}
