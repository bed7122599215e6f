/*
 * Robolectric tests for the device side of MainActivity after login. They cover the main page's
 * rows, choosing and refreshing the connect area, connecting and disconnecting, the protocol
 * choice, retries, binding, unbinding and renaming devices, the clients list, upgrades and
 * notifications. They run on AppDriver's helpers. Several tests set system properties whose
 * effects then show up in the app, such as the area list; clearSettings removes them after each
 * test so they cannot leak into the next one.
 */
package com.braravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.braravel.custom.MyListView;
import com.braravel.data.DataCommonFunc;
import com.braravel.data.DataModel;
import com.braravel.data.StatusMachine;
import com.braravel.fragment.FragementAreamin;
import com.braravel.service.ConstValue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;

public class DeviceJobsTest extends AppDriver {

	@After
	public void clearSettings() {
		// Only these three properties are cleared, so a new property set by a test must be added
		// here.
		for (String key : new String[] {"stub.areas", "stub.packageVersion", "stub.packageUrl"})
			System.clearProperty(key);
	}

	DataModel model() {
		return DataModel.getInstance();
	}

	/**
	 * Matches a row by the tag holding its label, searching only the rows currently laid out as
	 * children; a row scrolled out of view gives null.
	 */
	String rowText(String label) {
		ListView list = (ListView) activity.findViewById(R.id.areamainlist);
		for (int i = 0; i < list.getChildCount(); i++)
			if (label.equals(list.getChildAt(i).getTag()))
				return ((TextView) list.getChildAt(i).findViewById(R.id.preferenname)).getText().toString();
		return null;
	}

	/**
	 * The same search as rowText, but it returns the row view itself.
	 */
	View row(String label) {
		ListView list = (ListView) activity.findViewById(R.id.areamainlist);
		for (int i = 0; i < list.getChildCount(); i++)
			if (label.equals(list.getChildAt(i).getTag()))
				return list.getChildAt(i);
		return null;
	}

	@Test
	public void mainPageShowsTheAccountTheMaskedDeviceAndTheArea() throws Exception {
		loggedIn();
		assertEquals(USER, rowText(getString(R.string.account_info)));
		assertEquals("ABC******456", rowText(getString(R.string.device_info)));
		CharSequence status = ((TextView) row(getString(R.string.device_status)).findViewById(R.id.preferenname)).getText();
		assertEquals(getString(R.string.online), status.toString());
		assertEquals(0xff0000ff, ((Spanned) status).getSpans(0, status.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(getString(R.string.state_jp), rowText(getString(R.string.connect_state)));
		assertEquals(1, DataCommonFunc.getDevicesList().size());

		ListView list = (ListView) activity.findViewById(R.id.areamainlist);
		// Asks the adapter for the operate row's view while offering the account row for reuse;
		// the returned view must still contain firstbutton.
		int operate = list.getPositionForView(activity.findViewById(R.id.firstbutton));
		View recycled = list.getAdapter().getView(operate, row(getString(R.string.account_info)), list);
		assertTrue(recycled.findViewById(R.id.firstbutton) != null);

		menu(R.id.action_change_user);
		waitFor(() -> top() == LOGIN);
		register("carol", "password2", "DEV42");
		login("carol", "password2");
		assertEquals("DEV42", rowText(getString(R.string.device_info)));
	}

	/**
	 * DOWN at y 1, then MOVE and UP at 200dp. That is 199dp of travel, past MyListView's 60dp
	 * threshold, and DOWN only arms the pull while the header is the first visible position.
	 */
	void pull(MyListView list) {
		long t = SystemClock.uptimeMillis();
		float y = 200 * app.getResources().getDisplayMetrics().density;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y, 0));
		idle();
	}

	@Test
	public void connectAreaIsChosenFromTheDevicesListAndRefreshed() throws Exception {
		loggedIn();
		row(getString(R.string.connect_area)).findViewById(R.id.button_divider).performClick();
		idle();
		assertEquals(2, top());
		MyListView list = (MyListView) activity.findViewById(R.id.area_change_list);
		assertEquals(4, list.getCount());
		list.performItemClick(list.getChildAt(2), 2, 0);
		click(R.id.commit_arealist);
		assertEquals(MAIN, top());
		assertEquals("US", model().strRemoteState);
		assertEquals(getString(R.string.state_us), rowText(getString(R.string.connect_state)));

		menu(R.id.action_settings);
		activity.backMenu();
		idle();
		row(getString(R.string.connect_area)).findViewById(R.id.button_divider).performClick();
		idle();
		System.setProperty("stub.areas", "FR;DE");
		list = (MyListView) activity.findViewById(R.id.area_change_list);
		pull(list);
		assertEquals(java.util.Arrays.asList("FR", "DE"), model().listStateName);
		assertEquals(3, list.getCount());
	}

	@Test
	public void withNoAreaNothingCanBeCommittedOrConnected() throws Exception {
		System.setProperty("stub.areas", "");
		loggedIn_noArea();
		row(getString(R.string.connect_area)).findViewById(R.id.button_divider).performClick();
		idle();
		click(R.id.commit_arealist);
		assertEquals(getString(R.string.no_item_select), toast());
		activity.backMenu();
		idle();
		click(R.id.firstbutton);
		assertEquals(getString(R.string.no_state_select), toast());
		assertEquals(1, model().iConnnectState);
	}

	/**
	 * Like loggedIn, but it waits for the device id instead of strRemoteState, which login() needs
	 * filled in and which this case cannot fill.
	 */
	void loggedIn_noArea() throws Exception {
		start();
		register(USER, PASSWORD, DEVICE);
		type(R.id.username, USER);
		type(R.id.password, PASSWORD);
		click(R.id.login);
		waitFor(() -> top() == MAIN && model().strDeviceID.equals(DEVICE));
	}

	@Test
	public void connectAndDisconnectGoThroughTheChannel() throws Exception {
		loggedIn();
		click(R.id.firstbutton);
		waitFor(() -> model().iConnnectState == 0);
		assertEquals(StatusMachine.CONNECTED, StatusMachine.getStatus());
		assertTrue(model().getConnectID().length() > 0);
		assertTrue(tunnel().getFd() > 0);
		assertFalse(activity.findViewById(R.id.firstbutton).isEnabled());
		assertFalse(activity.findViewById(R.id.checked_tcp).isEnabled());

		click(R.id.secondbutton);
		waitFor(() -> model().iConnnectState == 1);
		assertEquals(getString(R.string.disconnect_device_success), toast());
		assertNull(tunnel());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(activity.findViewById(R.id.firstbutton).isEnabled());
	}

	@Test
	public void tunnelProtocolChoiceReachesTheChannelAndIsReadBack() throws Exception {
		loggedIn();
		click(R.id.checked_tcp);
		assertFalse(((RadioButton) activity.findViewById(R.id.checked_tcp_udp)).isChecked());
		controller.pause().stop().destroy();
		model().iTunnelProtocol = 0;
		start();
		assertEquals(1, model().iTunnelProtocol);
	}

	@Test
	public void failedConnectIsRetriedWithAutoConnect() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("connect_autoconnect", true).commit();
		loggedIn();
		System.setProperty("stub.areas", "US");
		click(R.id.firstbutton);
		// The expected text is connectfailed_retry formatted with the error_24 text and the number
		// 2.
		String twice = String.format(getString(R.string.connectfailed_retry), getString(R.string.error_24), 2);
		long end = System.currentTimeMillis() + 10000;
		TextView bar = (TextView) activity.findViewById(R.id.state_bar);
		while (!twice.equals(bar.getText().toString()) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(100);
		}
		assertEquals(twice, bar.getText().toString());
		assertEquals(2, model().iConnnectState);
		click(R.id.secondbutton);
		waitFor(() -> model().iConnnectState == 1);
		assertEquals("", bar.getText().toString());
	}

	@Test
	public void connectStateFollowsTheAnswersAndDropsALateConnect() throws Exception {
		loggedIn();
		FragementAreamin main = (FragementAreamin) activity.fragmentArray.get(MAIN);
		click(R.id.firstbutton);
		main.disconnectRequest();
		assertEquals(3, model().iConnnectState);
		main.changeConnectState(new HashMap<>(java.util.Map.of("MessageID", String.valueOf(ConstValue.MSGID_P2PConnectRsp), "ResultCode", "0", "ConnectID", "x")));
		assertEquals(3, model().iConnnectState);
		main.changeConnectState(new HashMap<>(java.util.Map.of("MessageID", String.valueOf(ConstValue.MSGID_P2PStateRsp), "ResultCode", "9")));
		assertEquals(1, model().iConnnectState);

		model().bIstTest = true;
		click(R.id.firstbutton);
		main.changeConnectState(new HashMap<>(java.util.Map.of("MessageID", String.valueOf(ConstValue.MSGID_P2PConnectRsp), "ResultCode", "10")));
		assertEquals(1, model().iConnnectState);
		assertEquals(getString(R.string.error_10), toast());
	}

	/**
	 * Opens the bind page from the menu and submits the id; commit_bind must be shown for the
	 * click to pass.
	 */
	void bind(String device) {
		menu(R.id.action_bind_device);
		type(R.id.device_id_bind, device);
		click(R.id.commit_bind);
	}

	@Test
	public void bindADevice() throws Exception {
		loggedIn();
		bind("bad id!");
		assertEquals(getString(R.string.format_error), toast());
		bind("NEWDEV000001");
		assertEquals(getString(R.string.bind_device_success), toast());
		assertEquals(MAIN, top());
		assertEquals(2, DataCommonFunc.getDevicesList().size());

		menu(R.id.action_change_user);
		waitFor(() -> top() == LOGIN);
		register("carol", "password2", "CAROL0000000");
		login("carol", "password2");
		bind(DEVICE);
		assertEquals(getString(R.string.error_13), toast());

		menu(R.id.action_bind_device);
		type(R.id.device_id_bind, "NEWDEV000002");
		activity.findViewById(R.id.commit_bind).performClick();
		activity.backMenu();
		idle();
		assertEquals(MAIN, top());
		assertEquals(2, DataCommonFunc.getDevicesList().size());
	}

	@Test
	public void unbindAndRenameTheUsersDevices() throws Exception {
		loggedIn();
		bind("NEWDEV000001");

		menu(R.id.action_modify_device_name);
		Spinner spinner = (Spinner) activity.findViewById(R.id.device_id_device_info);
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		idle();
		type(R.id.device_name_device_info, "");
		click(R.id.commit_device_info);
		assertEquals("Device name must not be empty", toast());
		type(R.id.device_name_device_info, "living room");
		click(R.id.commit_device_info);
		assertEquals(getString(R.string.modify_device_info_success), toast());
		activity.backMenu();
		idle();
		Object renamed = spinner.getItemAtPosition(1);
		assertEquals("living room", DataCommonFunc.getOneDevice((String) renamed).get("DeviceName"));

		menu(R.id.action_unbind_device);
		spinner = (Spinner) activity.findViewById(R.id.device_id_unbind);
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		click(R.id.commit_unbind);
		assertEquals(getString(R.string.unbind_device_success), toast());
		assertEquals(1, DataCommonFunc.getDevicesList().size());

		bind("NEWDEV000002");
		menu(R.id.action_modify_device_name);
		spinner = (Spinner) activity.findViewById(R.id.device_id_device_info);
		spinner.setSelection(1);
		idle();
		HashMap<String, Object> device = new HashMap<>(java.util.Map.of("DeviceID", DEVICE, "DeviceName", DEVICE, "DeviceState", "0", "NATType", "1"));
		answer(new HashMap<>(java.util.Map.of("MessageID", String.valueOf(ConstValue.MSGID_Polling_Rsp), "ResultCode", "0", "QueryType", "1",
				"DeviceList", new java.util.ArrayList<>(java.util.List.of(device)))));
		type(R.id.device_name_device_info, "hall");
		click(R.id.commit_device_info);
		assertEquals(getString(R.string.this_device_has_be_unbinded), toast());
		assertEquals(1, spinner.getCount());
	}

	/** An answer from the channel whose values are not all strings. */
	void answer(HashMap<String, Object> map) {
		com.braravel.service.P2pchannalManager.getInstance().recverMessage(map);
		idle();
	}

	@Test
	public void clientsAreListedRenamedAndDeleted() throws Exception {
		loggedIn();
		shadowOf(activity).clickMenuItem(R.id.action_clients_list);
		// The fragment is shown at once without draining the looper, so the first click happens
		// before the client list has loaded.
		activity.getFragmentManager().executePendingTransactions();
		activity.findViewById(R.id.modify_client_info).performClick();
		assertEquals(getString(R.string.no_item_select), toast());
		MyListView list = (MyListView) activity.findViewById(R.id.clients_list);
		waitFor(() -> list.getCount() == 2);
		list.performItemClick(list.getChildAt(1), 1, 0);
		click(R.id.modify_client_info);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.modify_client_name)).setText("phone");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(getString(R.string.modify_client_name_success), toast());
		waitFor(() -> "phone".equals(((TextView) list.getChildAt(1).findViewById(R.id.client_name)).getText().toString()));

		pull(list);
		waitFor(() -> list.getCount() == 2);
		list.performItemClick(list.getChildAt(1), 1, 0);
		click(R.id.delete_client);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.delete_client_deviceid)).setText("bad id!");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(getString(R.string.format_error), toast());
		click(R.id.delete_client);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.delete_client_deviceid)).setText(DEVICE);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(getString(R.string.delete_client_success), toast());
		waitFor(() -> list.getCount() == 1);

		java.util.ArrayList<HashMap<String, String>> clients = new java.util.ArrayList<>();
		for (int i = 0; i < 30; i++)
			clients.add(new HashMap<>(java.util.Map.of("ClientID", "C" + i, "Name", "client" + i)));
		HashMap<String, Object> reload = new HashMap<>(java.util.Map.of("MessageID", String.valueOf(ConstValue.MSGID_QueryClientsListRsp), "ResultCode", "0", "ClientList", clients));
		answer(reload);
		list.setSelection(26);
		idle();
		// getChildAt takes an index among laid-out children, so the first visible position is
		// subtracted.
		list.performItemClick(list.getChildAt(26 - list.getFirstVisiblePosition()), 26, 0);
		answer(reload);
		Thread.sleep(300);
		idle();
		click(R.id.modify_client_info);
		assertEquals("client25", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.modify_client_name)).getText().toString());
	}

	@Test
	public void upgradeDownloadsTheOfferedPackageAndHandsItToTheInstaller() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			byte[] body = "package".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			System.setProperty("stub.packageVersion", "2.0.1");
			System.setProperty("stub.packageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
			start();
			register(USER, PASSWORD, DEVICE);
			type(R.id.username, USER);
			type(R.id.password, PASSWORD);
			click(R.id.login);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("package", new String(java.nio.file.Files.readAllBytes(new java.io.File(install.getData().getPath()).toPath())));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theAppsOwnVersionOffersNoUpgrade() throws Exception {
		System.setProperty("stub.packageVersion", "1.0.1");
		System.setProperty("stub.packageUrl", "http://127.0.0.1:1/app.apk");
		loggedIn();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noticeGoesToTheNotificationBarWhenTheAppIsNotInFront() throws Exception {
		loggedIn();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		click(R.id.firstbutton);
		waitFor(() -> model().iConnnectState == 0);
		click(R.id.secondbutton);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(getString(R.string.disconnect_device_success), shadowOf(notice).getContentText().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		controller.pause().stop().restart().resume();
		assertEquals(0, shadowOf(manager).size());
	}
}
