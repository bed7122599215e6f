/*
 * Tracks the progress of a user switch in one static status, starting at USER_SWITCH_INIT.
 */
package com.braravel.data;

import com.braravel.until.Logger;

public enum UserSwitchStatus {
	
	USER_SWITCH_INIT,
	USER_SWITCH_START,
	USER_SWITCH_DEVICE_DISCONNECT_COMPLETELY,
	USER_SWITCH_USER_LOGOUT_COMPLETELY,
	USER_SWITCH_CLEAR_AND_SAVE_DATA_COMPLETELY;
	
	static UserSwitchStatus status = USER_SWITCH_INIT;
		
	public static void setStatus(UserSwitchStatus needsetStatus) {
		// This logs the status being replaced, not the new one.
		Logger.getLogger().d("status " + status.toString());
		status = needsetStatus;
	}
	
	public static UserSwitchStatus getStatus() {
		return status;
	}
}
