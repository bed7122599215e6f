/*
 * Base class for the Robolectric tests. @Before resets the app's static singletons and status
 * holders. The helpers start MainActivity past the guide, type into and click its views, and wait
 * for asynchronous results by polling the main looper. They can also push maps into
 * P2pchannalManager as if the channel had sent them. A test calls start(), or loggedIn() for the
 * main page, before any helper that uses activity.
 */
package com.braravel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.braravel.data.AppExitStatus;
import com.braravel.data.DataModel;
import com.braravel.data.StatusMachine;
import com.braravel.data.UserSwitchStatus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.ChannelServer;
import stubs.Host;

/** Starts the app as the program joins it, with the stand-ins, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
	/**
	 * The page indexes top() returns for the login page and the main page; tests compare against
	 * them.
	 */
	protected static final int LOGIN = 1879113731, MAIN = 1879113761;
	protected Application app;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void resetAndInstall() {
		app = RuntimeEnvironment.getApplication();
		DataModel.instance = null;
		DataModel.initInstance(app);
		StatusMachine.setStatus(StatusMachine.INITING);
		AppExitStatus.setStatus(AppExitStatus.APP_EXIT_INIT);
		UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_INIT);
		ChannelServer.reset();
		Host.install(app);
	}

	/** The guide has been seen; MainActivity starts on the login page. */
	protected void start() {
		// hasScanedAllGuidePages is the same flag GuideActivity stores after its last page.
		app.getSharedPreferences("sharedPreferenceVPN", 0).edit().putString("PackageVersion", "1.0.1")
				.putBoolean("hasScanedAllGuidePages", true).commit();
		// setup() takes the activity through create, start, resume and making it visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	protected static void idle() {
		// Runs the tasks due on the main looper; anything posted later by worker threads runs only
		// at a later call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 5 seconds, draining the looper before each check and once more after
		// success so follow-up posts also run. On timeout, the final assert makes one last check.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				idle();
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("condition not met in time", condition.call());
	}

	protected int top() {
		return activity.getFragmentBackStackTopIndex();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * No idle here; the text is read only when a later click handler runs.
	 */
	protected void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected void click(int id) {
		View view = activity.findViewById(id);
		// Refuses hidden or missing views, so a test cannot press something the user could not
		// see. It then drains the looper so the direct effects of the click are in place.
		assertTrue("not shown: " + id, view != null && view.isShown());
		view.performClick();
		idle();
	}

	protected void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	protected void register(String user, String password, String device) throws Exception {
		click(R.id.register);
		type(R.id.username_register, user);
		type(R.id.password_register, password);
		type(R.id.password_again_register, password);
		type(R.id.deviceID_register, device);
		click(R.id.commit_register);
		// Registration is done once its success toast has shown and the login page is back on top.
		waitFor(() -> getString(R.string.register_success).equals(toast()));
		waitFor(() -> top() == LOGIN);
	}

	protected void login(String user, String password) throws Exception {
		type(R.id.username, user);
		type(R.id.password, password);
		click(R.id.login);
		// Login counts as done only when the main page is on top and strRemoteState is filled in.
		waitFor(() -> top() == MAIN && DataModel.getInstance().strRemoteState.length() > 0);
	}

	protected static final String USER = "alice", PASSWORD = "password1", DEVICE = "ABCDEF123456";

	/** Registers USER with DEVICE and logs in: the main page is shown. */
	protected void loggedIn() throws Exception {
		start();
		register(USER, PASSWORD, DEVICE);
		login(USER, PASSWORD);
	}

	/** Sends a map as the channel does: an answer or push (recverMessage) or a notice. */
	protected static void channel(boolean notice, String... keyValues) {
		java.util.HashMap<String, Object> map = new java.util.HashMap<>();
		// keyValues alternate keys and values; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		if (notice)
			com.braravel.service.P2pchannalManager.getInstance().notifyCallBack(map);
		else
			com.braravel.service.P2pchannalManager.getInstance().recverMessage(map);
		idle();
	}

	/** Runs until the app calls System.exit; fails if it does not. */
	@SuppressWarnings("removal")
	protected static void expectExit(Callable<?> action) throws Exception {
		// Installs a SecurityManager that allows everything but turns System.exit into a
		// SecurityException, so the JVM keeps running. If the action does not exit at once,
		// waitFor with an always-false condition keeps the looper running for 5 seconds and then
		// fails. The previous manager is restored in every case.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.call();
			waitFor(() -> false);
		} catch (SecurityException e) {
			assertTrue(e.getMessage().startsWith("exit"));
		} finally {
			System.setSecurityManager(old);
		}
	}

	/** The tun device KSVPNService holds open, or null. */
	protected static android.os.ParcelFileDescriptor tunnel() {
		// Reads by reflection the private mInterface field of the service Host holds.
		return org.robolectric.util.ReflectionHelpers.getField(Host.vpnService, "mInterface");
	}

	protected String getString(int id) {
		return app.getString(id);
	}
}
