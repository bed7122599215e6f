/*
 * Robolectric tests that drive MainActivity's account flows through AppDriver's helpers. They
 * cover registration, login and its failures, remembered and automatic login, password, user name
 * and e-mail changes, renewal, settings, the FAQ page, user switching, the menu on each page, and
 * exit. Each test starts from the state AppDriver's @Before resets, then types into real views and
 * clicks them. It then waits for toasts, for the top page index, or for DataModel fields the app
 * updates asynchronously.
 */
package com.braravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.braravel.data.DataModel;
import com.braravel.data.StatusMachine;
import com.braravel.fragment.FragmentSettings;
import com.braravel.service.ConstValue;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountJobsTest extends AppDriver {

	/**
	 * isShown is false if the view or any of its ancestors is hidden, so a hidden section of a
	 * form counts as not shown.
	 */
	boolean shown(int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	@Test
	public void registerChecksTheFormAndTheServerAnswer() throws Exception {
		start();
		click(R.id.register);
		type(R.id.username_register, "bob");
		type(R.id.password_register, "password1");
		type(R.id.password_again_register, "password2");
		type(R.id.deviceID_register, DEVICE);
		click(R.id.commit_register);
		assertEquals(getString(R.string.password_different), toast());
		type(R.id.deviceID_register, "bad id!");
		click(R.id.commit_register);
		assertEquals(getString(R.string.register_format_error), toast());

		activity.backMenu();
		idle();
		click(R.id.register);
		type(R.id.username_register, USER);
		type(R.id.password_register, PASSWORD);
		type(R.id.password_again_register, PASSWORD);
		type(R.id.deviceID_register, DEVICE);
		// Clicking commit and then pressing Done on the last field submits the form twice; the
		// double submit must not end with the error_5 toast.
		activity.findViewById(R.id.commit_register).performClick();
		((TextView) activity.findViewById(R.id.password_again_register)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> top() == LOGIN);
		assertFalse(ShadowToast.showedToast(getString(R.string.error_5)));
		click(R.id.register);
		type(R.id.username_register, USER);
		type(R.id.password_register, PASSWORD);
		type(R.id.password_again_register, PASSWORD);
		type(R.id.deviceID_register, "OTHER0000000");
		click(R.id.commit_register);
		assertEquals(getString(R.string.error_5), toast());

		// A register answer with ResultCode 17, pushed straight into the channel, must show the
		// verification-code field and hide the user name field.
		channel(false, "MessageID", String.valueOf(ConstValue.MSGID_UserRegisterRsp), "ResultCode", "17");
		assertTrue(shown(R.id.verifyCode_register));
		assertFalse(shown(R.id.username_register));
	}

	@Test
	public void loginRefusesAWrongPasswordAndOpensTheMainPage() throws Exception {
		start();
		register(USER, PASSWORD, DEVICE);
		type(R.id.username, USER);
		type(R.id.password, "wrongpassword");
		click(R.id.login);
		waitFor(() -> getString(R.string.username_or_password_is_wrong).equals(toast()));
		assertEquals(LOGIN, top());
		type(R.id.password, PASSWORD);
		// This click is not followed by idle(). Settings is opened and left while the answer may
		// still be pending, and the normal login afterwards must still reach the main page with
		// USER in DataModel.
		activity.findViewById(R.id.login).performClick();
		Thread.sleep(500);
		menu(R.id.action_settings);
		activity.backMenu();
		idle();
		login(USER, PASSWORD);
		assertEquals(USER, DataModel.getInstance().getUserName());
	}

	@Test
	public void rememberedLoginsComeBackAndCanBeDeleted() throws Exception {
		// With login_remember_passwd set, each successful login is kept. After changing user, the
		// login page must be prefilled with the last account's name and password.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("login_remember_passwd", true).commit();
		start();
		register(USER, PASSWORD, DEVICE);
		register("carol", "password2", "CAROL0000000");
		login("carol", "password2");
		menu(R.id.action_change_user);
		waitFor(() -> top() == LOGIN);
		login(USER, PASSWORD);
		menu(R.id.action_change_user);
		waitFor(() -> top() == LOGIN);
		assertEquals(USER, ((TextView) activity.findViewById(R.id.username)).getText().toString());
		assertEquals(PASSWORD, ((TextView) activity.findViewById(R.id.password)).getText().toString());

		// The activity is destroyed and started again, so the drop-down must rebuild both
		// remembered accounts from preferences.
		controller.pause().stop().destroy();
		start();
		click(R.id.drop_list);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		// The stored set has no fixed order, so the row of the second account is looked up rather
		// than assumed.
		int carol = list.getAdapter().getItem(0).equals("carol") ? 0 : 1;
		// A plain view with the row position as its id is passed the same way MyspinnerAdapter's
		// delete icon would pass it.
		View delete = new View(activity);
		delete.setId(carol);
		activity.onClickRemoveUsername(delete);
		assertEquals(1, list.getAdapter().getCount());
		// Deleting the row must also remove the name from the stored UsernamesLoginSuccessfully
		// set.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
				.getStringSet("UsernamesLoginSuccessfully", null).contains("carol"));
	}

	@Test
	public void autoLoginLogsInByItselfOnStart() throws Exception {
		start();
		register(USER, PASSWORD, DEVICE);
		// The flags are set after registering and before the login, so that login saves the
		// password. Status and DataModel are then reset before the restart, so the new activity
		// keeps no logged-in state and must reach the main page by itself.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("login_remember_passwd", true)
				.putBoolean("login_autologin", true).commit();
		login(USER, PASSWORD);
		controller.pause().stop().destroy();
		StatusMachine.setStatus(StatusMachine.INITING);
		DataModel.getInstance().reSetData();
		start();
		waitFor(() -> top() == MAIN);
		assertEquals(USER, DataModel.getInstance().getUserName());
	}

	/**
	 * Polls for up to 25 seconds for the error_1002 toast, then checks that the button is enabled
	 * again. ShadowToast.reset comes first, so an earlier error_1002 toast cannot end the loop.
	 */
	void waitForLoginTimeout(int button) throws Exception {
		ShadowToast.reset();
		click(button);
		long end = System.currentTimeMillis() + 25000;
		while (!getString(R.string.error_1002).equals(toast()) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(100);
		}
		assertEquals(getString(R.string.error_1002), toast());
		assertTrue(activity.findViewById(button).isEnabled());
	}

	@Test
	public void loginWithNoAnswerTimesOutAfter20Seconds() throws Exception {
		start();
		// The test expects that, with mSMessenger null, the requests get no answer, so the timeout
		// fires for both the login button and the trial button.
		activity.mSMessenger = null;
		type(R.id.username, USER);
		type(R.id.password, PASSWORD);
		waitForLoginTimeout(R.id.login);
		// Wi-Fi is switched on before the trial button, because the next test shows that the trial
		// is refused on a mobile network.
		wifi(true);
		waitForLoginTimeout(R.id.login_trail);
	}

	@Test
	public void freeTrialNeedsWifiAndIsRefusedByTheServer() throws Exception {
		start();
		wifi(false);
		click(R.id.login_trail);
		assertEquals(getString(R.string.trail_only_for_wifi), toast());
		wifi(true);
		click(R.id.login_trail);
		waitFor(() -> getString(R.string.error_25).equals(toast()));
		assertEquals(LOGIN, top());
	}

	@Test
	public void forgottenPasswordIsResetWithADeviceId() throws Exception {
		start();
		register(USER, PASSWORD, DEVICE);
		click(R.id.forget_passwd);
		type(R.id.new_username_passwd, USER);
		type(R.id.deviceid_passwd, "OTHER0000000");
		type(R.id.new_password_passwd, "newpassword");
		type(R.id.password_again_passwd, "newpassword");
		click(R.id.commit_passwd);
		assertEquals(getString(R.string.error_22), toast());
		type(R.id.deviceid_passwd, DEVICE);
		type(R.id.new_password_passwd, "newpassword");
		type(R.id.password_again_passwd, "newpassword");
		click(R.id.commit_passwd);
		assertEquals(getString(R.string.reset_password_success), toast());
		activity.backMenu();
		idle();
		login(USER, "newpassword");
	}

	@Test
	public void passwordChangeIsCheckedAndRememberedForTheNextLogin() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("login_remember_passwd", true).commit();
		start();
		register("bob", "password3", "BOB000000000");
		register(USER, PASSWORD, DEVICE);
		login(USER, PASSWORD);
		menu(R.id.action_modify_password);
		click(R.id.text_user_tab);
		type(R.id.new_username_passwd, "bob");
		type(R.id.password_passwd, PASSWORD);
		click(R.id.commit_passwd);
		assertEquals(getString(R.string.error_5), toast());
		click(R.id.text_password_tab);
		type(R.id.old_password_passwd, "wrongpassword");
		type(R.id.new_password_passwd, "newpassword");
		type(R.id.password_again_passwd, "newpassword");
		click(R.id.commit_passwd);
		assertEquals(getString(R.string.error_3), toast());
		type(R.id.old_password_passwd, PASSWORD);
		type(R.id.new_password_passwd, "newpassword");
		type(R.id.password_again_passwd, "newpassword");
		click(R.id.commit_passwd);
		assertEquals(getString(R.string.modify_password_success), toast());

		menu(R.id.action_change_user);
		waitFor(() -> top() == LOGIN);
		assertEquals(USER, ((TextView) activity.findViewById(R.id.username)).getText().toString());
		assertEquals("newpassword", ((TextView) activity.findViewById(R.id.password)).getText().toString());
		login(USER, "newpassword");
	}

	@Test
	public void userNameChangeIsRememberedForTheNextLogin() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("login_remember_passwd", true).commit();
		loggedIn();
		menu(R.id.action_modify_password);
		click(R.id.text_user_tab);
		type(R.id.new_username_passwd, "alice2");
		type(R.id.password_passwd, PASSWORD);
		click(R.id.commit_passwd);
		assertEquals(getString(R.string.modify_username_success), toast());
		assertEquals("alice2", DataModel.getInstance().getUserName());

		menu(R.id.action_change_user);
		waitFor(() -> top() == LOGIN);
		assertEquals("alice2", ((TextView) activity.findViewById(R.id.username)).getText().toString());
		assertEquals(PASSWORD, ((TextView) activity.findViewById(R.id.password)).getText().toString());
		login("alice2", PASSWORD);
	}

	/**
	 * Captures System.out during the commit click, because the code sent for the address is
	 * expected there as the address, a colon and digits; a regex takes those digits. System.out is
	 * restored in finally, so a failing click does not leave output redirected.
	 */
	String askForEmailCode() {
		type(R.id.email_passwd, "alice@example.com");
		type(R.id.password_passwd, PASSWORD);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			click(R.id.commit_passwd);
		} finally {
			System.setOut(out);
		}
		assertEquals(getString(R.string.get_verify_code_success), toast());
		assertTrue(shown(R.id.verify_code_passwd));
		Matcher code = Pattern.compile("alice@example.com: (\\d+)").matcher(log.toString());
		assertTrue(code.find());
		return code.group(1);
	}

	@Test
	public void emailChangeAsksForTheCodeTheServerSent() throws Exception {
		loggedIn();
		menu(R.id.action_modify_password);
		click(R.id.text_email_tab);
		String code = askForEmailCode();
		// Picks a code that surely differs from the real one: 111111 if the real code is 000000,
		// and 000000 otherwise.
		type(R.id.verify_code_passwd, "000000".equals(code) ? "111111" : "000000");
		click(R.id.commit_passwd);
		// A wrong code gives error_18 and leaves the form on the e-mail step.
		assertEquals(getString(R.string.error_18), toast());
		assertTrue(shown(R.id.email_passwd));

		// A new code is requested, and the newest one is typed.
		type(R.id.verify_code_passwd, askForEmailCode());
		click(R.id.commit_passwd);
		assertEquals(getString(R.string.modify_email_success), toast());
	}

	@Test
	public void renewIsAskedOnAnExpiredAccountAndRefusedUnpaid() throws Exception {
		start();
		type(R.id.username, USER);
		channel(false, "MessageID", String.valueOf(ConstValue.MSGID_UserLoginRsp), "ResultCode", "16");
		AlertDialog renew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(USER, ((TextView) renew.findViewById(R.id.renew_user)).getText().toString());
		((TextView) renew.findViewById(R.id.renew_code)).setText("bad code!");
		renew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(getString(R.string.error_15), toast());
		assertTrue(ShadowDialog.getLatestDialog() == renew);

		((TextView) renew.findViewById(R.id.renew_code)).setText("CODE1234");
		renew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		waitFor(() -> !progress.isShowing());
		assertEquals(getString(R.string.error_15), toast());
	}

	@Test
	public void settingsKeepAutoLoginAndRememberPasswordTogether() throws Exception {
		loggedIn();
		menu(R.id.action_settings);
		// In this state, key 1 of fragmentArray holds the settings fragment.
		FragmentSettings settings = (FragmentSettings) activity.fragmentArray.get(1);
		assertEquals("Version 1.0.1", settings.findPreference("Version").getTitle().toString());
		assertTrue(settings.findPreference("connect_autoconnect").isEnabled());
		((android.preference.CheckBoxPreference) settings.findPreference("login_autologin")).setChecked(true);
		assertTrue(((android.preference.CheckBoxPreference) settings.findPreference("login_remember_passwd")).isChecked());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(USER, "x")
				.putStringSet("UsernamesLoginSuccessfully", new java.util.HashSet<>(java.util.Arrays.asList(USER))).commit();
		((android.preference.CheckBoxPreference) settings.findPreference("login_remember_passwd")).setChecked(false);
		assertFalse(((android.preference.CheckBoxPreference) settings.findPreference("login_autologin")).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(USER));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("UsernamesLoginSuccessfully"));
	}

	@Test
	public void faqPageShowsTheFaq() throws Exception {
		start();
		menu(R.id.action_FAQ);
		assertTrue(((TextView) activity.findViewById(R.id.faq_content)).getText().toString().contains("How do I start?"));
	}

	@Test
	public void switchUserLogsOutAndANewLoginWorks() throws Exception {
		loggedIn();
		menu(R.id.action_change_user);
		waitFor(() -> top() == LOGIN && StatusMachine.getStatus() == StatusMachine.READLY_TO_LOGIN);
		assertEquals("", DataModel.getInstance().getToken());
		register("carol", "password2", "CAROL0000000");
		login("carol", "password2");
		assertEquals("carol", DataModel.getInstance().getUserName());
	}

	@Test
	public void exitFromTheMenuDisconnectsLogsOutAndEndsTheProcess() throws Exception {
		loggedIn();
		click(R.id.firstbutton);
		waitFor(() -> DataModel.getInstance().iConnnectState == 0);
		menu(R.id.action_app_exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		expectExit(() -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return null;
		});
		assertEquals(1, DataModel.getInstance().iConnnectState);
		assertNull(tunnel());
		assertEquals("", DataModel.getInstance().getToken());
	}

	/**
	 * Inflates the main menu into a new RoboMenu and runs onPrepareOptionsMenu, so the ids
	 * returned are the items the activity leaves visible for the current page, in menu order.
	 */
	java.util.List<Integer> visibleMenu() {
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.getMenuInflater().inflate(R.menu.main, menu);
		activity.onPrepareOptionsMenu(menu);
		java.util.List<Integer> ids = new java.util.ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	void back() {
		// Calls onKeyDown directly, so the activity's own BACK handling runs.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void eachPageShowsItsMenuAndBackPopsToThePageBelow() throws Exception {
		start();
		assertEquals(java.util.Arrays.asList(R.id.action_settings, R.id.action_FAQ, R.id.action_app_exit, R.id.action_Hidden), visibleMenu());
		back();
		assertEquals(LOGIN, top());
		register(USER, PASSWORD, DEVICE);
		login(USER, PASSWORD);
		assertTrue(visibleMenu().contains(R.id.action_bind_device));
		assertTrue(visibleMenu().contains(R.id.action_clients_list));
		menu(R.id.action_settings);
		assertEquals(java.util.Arrays.asList(R.id.action_FAQ, R.id.action_Hidden), visibleMenu());
		menu(R.id.action_FAQ);
		back();
		assertEquals(1, top());
		menu(R.id.action_Hidden);
		assertEquals(MAIN, top());
		back();
		assertEquals(MAIN, top());
	}

	@Test
	public void backOnAnEmptyStackExits() throws Exception {
		start();
		activity.fragmentBackStack.clear();
		expectExit(() -> {
			back();
			return null;
		});
	}
}
