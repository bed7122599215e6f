/*
 * Sends pushed messages to a logged-in app and checks how it reacts. A forced-offline order and a
 * tunnel reset with result 0 both end on the login page with a toast. A reset with code 99 ends
 * the app and clears saved data. A NAT check notice changes the model only when its result is 0. A
 * pushed text is shown as a toast without leaving the main page or changing the status. Each test
 * starts from loggedIn() and sends its messages through channel().
 */
package com.braravel;

import static org.junit.Assert.assertEquals;

import com.braravel.data.AppExitStatus;
import com.braravel.data.DataModel;
import com.braravel.data.StatusMachine;
import com.braravel.data.UserSwitchStatus;
import com.braravel.service.ConstValue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PushedMessagesTest extends AppDriver {

	@Test
	public void clientMustGoOfflineLogsOutToTheLoginPage() throws Exception {
		loggedIn();
		channel(false, "MessageID", String.valueOf(ConstValue.MSGID_ClientNeedBeOffline));
		// Polls until the user-switch status is back at its initial value, so the page, toast and
		// token checks below are not read too early.
		waitFor(() -> UserSwitchStatus.getStatus() == UserSwitchStatus.USER_SWITCH_INIT);
		assertEquals(LOGIN, top());
		assertEquals(getString(R.string.need_logout), toast());
		assertEquals(StatusMachine.READLY_TO_LOGIN, StatusMachine.getStatus());
		assertEquals("", DataModel.getInstance().getToken());
	}

	@Test
	public void tunnelLostWithResultZeroLogsOut() throws Exception {
		loggedIn();
		channel(true, "MessageID", String.valueOf(ConstValue.MSG_TYPE_NET_RESET), "ResultCode", "0");
		idle();
		assertEquals(LOGIN, top());
		assertEquals(getString(R.string.user_hasLogout), toast());
		assertEquals(1, DataModel.getInstance().iConnnectState);
	}

	@Test
	public void tunnelLostWithAnotherCodeExitsTheApp() throws Exception {
		loggedIn();
		// The handling of this reset ends the app, so it is sent inside expectExit. The lambda
		// returns null only because its interface needs a return value.
		expectExit(() -> {
			channel(true, "MessageID", String.valueOf(ConstValue.MSG_TYPE_NET_RESET), "ResultCode", "99");
			return null;
		});
		assertEquals(AppExitStatus.APP_EXIT_CLEAR_AND_SAVE_DATA_COMPLETELY, AppExitStatus.getStatus());
		assertEquals("", DataModel.getInstance().getToken());
	}

	@Test
	public void natNoticeReachesTheDataModel() throws Exception {
		loggedIn();
		// Right after login the NAT type is 1, so reading 2 below proves the first notice was
		// applied.
		assertEquals(1, DataModel.getInstance().getNATType());
		channel(true, "MessageID", String.valueOf(ConstValue.MSG_TYPE_NATCHECKRSP), "ResultCode", "0", "ProtocolType", "2", "NATType", "2");
		assertEquals(2, DataModel.getInstance().getNATType());
		assertEquals(2, DataModel.getInstance().getProtocolType());
		// This notice has result 5. The NAT type stays at 2, so a notice with a non-zero result is
		// ignored.
		channel(true, "MessageID", String.valueOf(ConstValue.MSG_TYPE_NATCHECKRSP), "ResultCode", "5", "ProtocolType", "1", "NATType", "1");
		assertEquals(2, DataModel.getInstance().getNATType());
	}

	@Test
	public void pushedTextIsShown() throws Exception {
		loggedIn();
		// Clears the toasts recorded during login, so toast() can only return the one raised by
		// the push.
		ShadowToast.reset();
		// Kept so the check below can prove the push left the status machine where it was.
		StatusMachine status = StatusMachine.getStatus();
		channel(false, "MessageID", String.valueOf(ConstValue.MSGID_PushText), "Text", "hello");
		assertEquals(MAIN, top());
		assertEquals("hello", toast());
		assertEquals(status, StatusMachine.getStatus());
	}
}
