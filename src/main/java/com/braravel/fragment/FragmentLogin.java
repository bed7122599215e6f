/*
 * Login screen that validates the entered credentials, then waits on a background timer until the
 * service and status machine allow a login, and sends a login request map. Success, failure and
 * timeout replies each reset the busy button and react in their own way. Credentials of successful
 * logins live in default SharedPreferences: a set of usernames, the last username, and an
 * AES-encrypted password stored under each username as its own key. A dropdown popup lists saved
 * usernames and fills both fields on selection. Two buttons share one flow and differ only through
 * the DataModel bIstTest flag, which picks the normal or trial path.
 */
package com.braravel.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.MainActivity;
import com.braravel.R;
import com.braravel.custom.AutoCompleteEditView;
import com.braravel.custom.MyspinnerAdapter;
import com.braravel.data.DataCommonFunc;
import com.braravel.data.DataModel;
import com.braravel.data.StatusMachine;
import com.braravel.service.ConstValue;
import com.braravel.until.AesEncrypt;
import com.braravel.until.CheckValidity;
import com.braravel.until.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentLogin extends BaseFragmentWithResponse implements
		View.OnClickListener {
	final String TAG = "FragmentLogin";

	Button bnRegister;
	/**
	 * bnLogin drives the normal login and bnLogin_trail the trial login; each shows progress and
	 * is disabled while its request is pending, and the response or timeout handlers re-enable it.
	 */
	ActionProcessButton bnLogin,bnLogin_trail;
	Button bnForgetPasswd;

	AutoCompleteEditView editUsername;
	AutoCompleteEditView editPassword;
	CheckBox boxRememberPasswd, boxAutologin;

	SharedPreferences sPreference;
	SharedPreferences.Editor editor;
	private ListView listView;
	private ArrayList<String> list;
	private LinearLayout layout;
	private ImageView bnDrop;
	private ImageView clearUsername;
	private ImageView clearPassword;
	private PopupWindow popupWindow;
	private LinearLayout spinnerlayout;

	private MyspinnerAdapter adapter;

	/**
	 * Key passed to AesEncrypt for every stored password; passwords already saved were encrypted
	 * with whatever key was in use when they were written.
	 */
	final String EncryptKey = "ENCRYPT_KEY_PLACEHOLDER";
	/**
	 * Preference keys for the last successful username and for the set of all saved usernames;
	 * each password is stored under the username string itself as its key.
	 */
	final String LastUsername = "LastUsernameLoginSuccessfully";
	final String Usernames = "UsernamesLoginSuccessfully";

	/**
	 * Username and password actually sent in the last request; savePassword and
	 * handleResponeSuccess read them, so in trial mode they hold the fixed trial credentials
	 * rather than the field text.
	 */
	String strCommintUserName;
	String strCommintPassword;

	/**
	 * Server error codes that both map to the same wrong-credentials message in
	 * handleResponeFailed.
	 */
	final int ERRNO_USERNAME_IS_WRONG = 2;
	final int ERRNO_PASSWORD_IS_WRONG = 3;

	/**
	 * Only one polling timer is kept; loginFunction cancels an older one before it schedules a new
	 * one.
	 */
	Timer longinTimer = null;
	TimerTask longinTask = null;

	/**
	 * Set in onDestroy so a running poll loop stops at its next check instead of sending.
	 */
	boolean bDestory = false;
	int width;
	private ProgressDialog dialog;
	String token;

	private View.OnClickListener onClickListener;
	private View.OnFocusChangeListener onFocusChangeListener;

	public FragmentLogin(Context context) {

		super(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset here so the poll loop of a recreated view is not stopped by a flag left over from
		// an earlier destroy.
		bDestory = false;
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		bnLogin = (ActionProcessButton) view.findViewById(R.id.login);
		bnLogin.setOnClickListener(this);

		bnLogin_trail = (ActionProcessButton) view
				.findViewById(R.id.login_trail);
		bnLogin_trail.setOnClickListener(this);

		bnRegister = (Button) view.findViewById(R.id.register);
		bnRegister.setOnClickListener(this);

		bnForgetPasswd = (Button) view.findViewById(R.id.forget_passwd);
		bnForgetPasswd.setOnClickListener(this);

		sPreference = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		editor = sPreference.edit();

		// Shared handler for the inline icons; clearing the username also clears the password,
		// because a saved password belongs to one username.
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				switch (view.getId()) {
				case R.id.clear_username:
					clearEditText(editUsername);
					clearEditText(editPassword);
					break;
				// The dropdown opens only when saved usernames were loaded; otherwise list stays
				// null.
				case R.id.drop_list: {
					if (list != null && list.size() > 0) {
						showWindow(spinnerlayout, editUsername);
					}
					break;
				}
				case R.id.clear_password:
					clearEditText(editPassword);
					break;
				default:
					break;
				}
			}
		};
		bnDrop = (ImageView) view.findViewById(R.id.drop_list);
		clearUsername = (ImageView) view.findViewById(R.id.clear_username);
		clearPassword = (ImageView) view.findViewById(R.id.clear_password);
		bnDrop.setOnClickListener(onClickListener);
		clearUsername.setOnClickListener(onClickListener);
		clearPassword.setOnClickListener(onClickListener);

		editUsername = (AutoCompleteEditView) view
				.findViewById(R.id.username);
		editUsername.setAdapterString(null, null, null);

		editPassword = (AutoCompleteEditView) view
				.findViewById(R.id.password);
		editPassword.setAdapterString(null, null, null);
		editPassword
				.setOnEditorActionListener(onEditorActionListener);

		// Each clear icon is visible only while its own field has focus.
		onFocusChangeListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				switch (view.getId()) {
				case R.id.username:
					if (hasFocus) {
						clearUsername.setVisibility(View.VISIBLE);
					} else {
						clearUsername.setVisibility(View.GONE);
					}
					break;
				case R.id.password:

					if (hasFocus) {
						clearPassword.setVisibility(View.VISIBLE);
					} else {
						clearPassword.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			}
		};

	
		editUsername.setOnFocusChangeListener(onFocusChangeListener);
		editPassword.setOnFocusChangeListener(onFocusChangeListener);
		// list and adapter are created only when saved usernames exist; otherwise both stay null
		// and the drop icon keeps its layout-defined visibility.
		Set<String> usernames = getUsernames();
		if (usernames != null && usernames.size() > 0) {
			Logger.getLogger().d("usernames = " + usernames);
			list = new ArrayList<String>(usernames);
			adapter = new MyspinnerAdapter(getActivity(), list);
			bnDrop.setVisibility(View.VISIBLE);
		}
		// spinnerlayout is the anchor of the username popup and also sets its width in showWindow.
		spinnerlayout = (LinearLayout) view
				.findViewById(R.id.layout_username);
		return view;
	}

	public String getLastUsername() {
		return sPreference.getString(LastUsername, "");
	}

	/**
	 * Only when the remember-password preference is on does this record the username as last, add
	 * it to the saved set and store its encrypted password; commit runs in either case, and any
	 * exception, including an encryption failure, is printed and swallowed.
	 */
	public void savePassword() {
		try {
			if (sPreference.getBoolean("login_remember_passwd",
					false)) {
				String username = strCommintUserName;
				editor.putString(LastUsername, username);

				Set<String> usernames = getUsernames();
				if (usernames == null) {
					usernames = new HashSet<String>();
				}

				usernames.add(username);
				editor.putStringSet(Usernames, usernames);
				editor.putString(username,
						AesEncrypt.encrypt(EncryptKey, strCommintPassword));

				System.out.println("savePassword: " + username);
			}

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Set<String> getUsernames() {
		return sPreference.getStringSet(Usernames, null);
	}

	/**
	 * Returns an empty string when nothing is stored or decryption throws, so callers can put the
	 * result straight into the password field.
	 */
	public String getDecryptPassword(String username) {

		String passwd = sPreference.getString(username, "");
		if (passwd.length() > 0) {
			try {
				passwd = AesEncrypt.decrypt(EncryptKey, passwd);

			} catch (Exception e) {
				System.out.println("");
				e.printStackTrace();
				passwd = "";
			}
		}

		return passwd;
	}

	/**
	 * Drops the username from the set and deletes its password entry. If it was the last username,
	 * another entry taken from the set's iteration order, or an empty string, becomes the last
	 * one. The fields are then refilled from preferences. Nothing happens when no set is stored.
	 */
	public void removeUsername(String username) {

		Set<String> usernameSet = sPreference.getStringSet(Usernames, null);
		if (usernameSet != null) {
			usernameSet.remove(username);
			editor.putStringSet(Usernames, usernameSet);
			editor.remove(username);
			if (username.equals(getLastUsername())) {
				if (usernameSet.size() == 0) {
					editor.putString(LastUsername, "");
				} else {
					editor.putString(LastUsername, usernameSet.iterator().next());
				}
			}
			editor.commit();
			initUsernameAndPassword();
		}
	}

	/**
	 * position indexes the adapter. Besides the preference cleanup, this clears both fields when
	 * the removed name is the one shown, removes it from the adapter and closes the popup, so the
	 * popup must currently be open.
	 */
	public void removeUsername(int position) {
		String username = (String) adapter.getItem(position);
				removeUsername(username);	
				if(username.equals(editUsername.getText().toString())){
					clearEditText(editPassword);
					clearEditText(editUsername);
				}
	
			adapter.remove(username);
			popupWindow.dismiss();
		
		
	}

	/**
	 * Deletes each saved password entry and then the username set; the last-username entry is left
	 * in place.
	 */
	public void removeAllUsernames() {

		Set<String> usernameSet = sPreference.getStringSet(Usernames, null);
		if (usernameSet != null) {
			Iterator<String> iterator = usernameSet.iterator();
			while (iterator.hasNext()) {
				editor.remove(iterator.next());
			}
			editor.remove(Usernames);
			editor.commit();
		}
	}

	@Override
	public boolean enterKeyDown() {
		super.enterKeyDown();
		// Enter starts a login only when neither button is disabled by a pending request; the &&
		// short-circuits, so loginFunction is not called otherwise.
		return bnLogin.isEnabled() && bnLogin_trail.isEnabled() && loginFunction();
	}

	/**
	 * Returns true when a polling task was scheduled, not when the login succeeded; it returns
	 * false if input validation, the context check or the trial Wi-Fi rule fails.
	 */
	boolean loginFunction() {
		boolean result = false;
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}

		if (isCommitParametersValid() && context != null && checkTest()) {
			if (DataModel.getInstance().bIstTest) {// "免费体验"
				bnLogin_trail.setProgress(ConstValue.PROCESS_RUN);
				Log.d(TAG,
						"bnLogin_trail.getProgress:"
								+ bnLogin_trail.getProgress());
				bnLogin_trail.setEnabled(false);
			} else {
				bnLogin.setProgress(ConstValue.PROCESS_RUN);
				Log.d(TAG, "bnLogin.getProgress:" + bnLogin.getProgress());
				bnLogin.setEnabled(false);
			}

			// Cancelling the previous timer keeps at most one poll loop alive, so a repeated click
			// cannot send two requests.
			if (longinTimer != null) {
				longinTimer.cancel();
			}
			longinTimer = new Timer();
			longinTask = new TimerTask() {
				@Override
				public void run() {
					long timeStart = System.currentTimeMillis();
					boolean bTimeOut = true;
					Log.d(TAG, "timeStart: " + timeStart + "; bDestory"
							+ bDestory);
					// Polls every 100 ms and leaves on destroy, after 20000 ms, or once the
					// request is sent. Example: if the readiness checks pass after 3 s, the
					// request goes out then; if they never pass, the loop ends at about 20 s.
					do {
						if (bDestory) {
							break;
						}

						if ((System.currentTimeMillis() - timeStart) >= 20000L) {
							break;
						}
						if (isCanCommitLoginMsg() == false) {
							try {
								Thread.sleep(100L);// 避免CPU 资源空转
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}

						commitLoginMsg();
						bTimeOut = false;

						break;
					} while (true);

					Log.d(TAG, "duration "
							+ (System.currentTimeMillis() - timeStart));
					// bTimeOut stays true when the loop exits through bDestory as well as through
					// the 20 s limit, so the timeout broadcast is sent in both cases.
					if (bTimeOut) {
						DataModel.getInstance().sendBroadcast(
								new Intent("com.braravel.ACTINO_UERLOGIN_TIMEOUT"));
					}

				}
			};
			longinTimer.schedule(longinTask, 100);
			Log.d(TAG, "loginFunction exit ");
			result = true;

		}
		return result;
	}

	/**
	 * Runs on the timer thread. It stores the sent credentials in the strCommint fields, which the
	 * success handler reads later. Trial mode sends fixed credentials and the Wi-Fi MAC without
	 * colons as ClientID, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; normal mode sends the
	 * field text and Build.SERIAL.
	 */
	void commitLoginMsg() {
		HashMap<String, Object> commitMap = new HashMap<String, Object>();

		commitMap.put("MessageID", String.valueOf(ConstValue.MSGID_UserLoginReq));
		commitMap.put("LoginType",
				String.valueOf(ConstValue.LOGIN_TYPE_ANDROID_MOBILE));

		// "免费体验"
		if (DataModel.getInstance().bIstTest) {
			strCommintUserName = "test";
			strCommintPassword = "test";
			commitMap.put("User", strCommintUserName);
			String strMac = getMacAddress();
			strMac = strMac.replaceAll(":", "");
			commitMap.put("ClientID", strMac);
		} else {
			strCommintUserName = editUsername.getText().toString();
			strCommintPassword = editPassword.getText().toString();

			commitMap.put("User", strCommintUserName);
			commitMap.put("ClientID", Build.SERIAL);
		}
		commitMap.put("Password", strCommintPassword);
		commitMap.put("PackageVersion", getVersion());

		Log.d(TAG, "commitLoginMsg editUsername: " + editUsername.getText());
		sendMessage(commitMap);

	}

	/**
	 * Returns an empty string when the Wi-Fi manager or its connection info is unavailable.
	 */
	String getMacAddress() {
		String macAddress = "";
		WifiInfo wifiInfo = null;
		WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
		if (null != wifiInfo) {
			macAddress = wifiInfo.getMacAddress();
		}
		return macAddress;
	}

	/**
	 * Trial login is allowed only while the active network is Wi-Fi; having no active network
	 * counts as not Wi-Fi. A normal login always passes. A failed trial shows an error and returns
	 * false.
	 */
	boolean checkTest() {
		boolean result = true;
		boolean bIsWifi = false;
		NetworkInfo activeNetworkInfo = null;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo != null) {
			int nType = activeNetworkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				bIsWifi = true;
			}
		}

		if (DataModel.getInstance().bIstTest && !bIsWifi) {
			showErrorMessage(getString(R.string.trail_only_for_wifi));
			result = false;
		}

		return result;
	}

	/**
	 * The do/while(false) is a breakable block. The request may be sent only when no operating
	 * device is reported, the MainActivity service is connected, and the status ordinal lies
	 * between NEED_AUTO_LOGIN and READLY_TO_LOGIN inclusive.
	 */
	boolean isCanCommitLoginMsg() {
		boolean result = false;
		do {
			if (DataCommonFunc.queryoOperatingDevice() != null) {
				Log.d(TAG,
						"queryoOperatingDevice "
								+ DataCommonFunc.queryoOperatingDevice());
				break;
			}
			if (!((MainActivity) getActivity()).isServiceConnected()) {
				Log.d(TAG,
						"isServiceConnected "
								+ ((MainActivity) getActivity())
										.isServiceConnected());
				break;
			}
			if (StatusMachine.getStatus().ordinal() < StatusMachine.NEED_AUTO_LOGIN
					.ordinal()
					|| (StatusMachine.getStatus().ordinal() > StatusMachine.READLY_TO_LOGIN
							.ordinal())) {
				Log.d(TAG,
						"StatusMachine.getStatus() "
								+ StatusMachine.getStatus());
				break;
			}

			result = true;
		} while (false);

		return result;
	}

	void hideDisconnectingDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void handleResponeSuccess(Map<String, Object> map) {
		// Successful log in
		super.handleResponeSuccess(map);

		// Login info is built from the committed username plus the Token and ValidDate of the
		// response. Only normal logins save the password; the trial button is reset without
		// saving.
		Map<String, Object> inputMap = new HashMap<String, Object>();

		inputMap.put("User", strCommintUserName);
		inputMap.put("Token", map.get("Token"));
		inputMap.put("ValidDate", map.get("ValidDate"));

		Logger.getLogger().d("inputMap:" + inputMap);
		DataModel.getInstance().setLoginInfo(inputMap);
		if (DataModel.getInstance().bIstTest) {
			bnLogin_trail.setEnabled(true);
			bnLogin_trail.setProgress(ConstValue.PROCESS_INIT);
			Log.d(TAG,
					"bnLogin_trail.getProgress:" + bnLogin_trail.getProgress());
		} else {
			savePassword();
			bnLogin.setEnabled(true);
			bnLogin.setProgress(ConstValue.PROCESS_INIT);
			Log.d(TAG, "bnLogin.getProgress:" + bnLogin.getProgress());
		}

		if (getActivity() != null) {
			((MainActivity) getActivity()).loginSuccess();
		}
	}

	@Override
	public void handleResponeFailed(int errno) {
		// The button of the current mode is reset before the error is mapped, so every failure
		// path leaves the login usable again.
		if (DataModel.getInstance().bIstTest) {
			bnLogin_trail.setEnabled(true);
			bnLogin_trail.setProgress(ConstValue.PROCESS_INIT);
			Log.d(TAG,
					"bnLogin_trail.getProgress:" + bnLogin_trail.getProgress());
		} else {
			bnLogin.setEnabled(true);
			bnLogin.setProgress(ConstValue.PROCESS_INIT);
			Log.d(TAG, "bnLogin.getProgress:" + bnLogin.getProgress());
		}

		switch (errno) {
		case ERRNO_USERNAME_IS_WRONG:
		case ERRNO_PASSWORD_IS_WRONG: {
			showErrorMessage(getString(R.string.username_or_password_is_wrong));
			break;
		}
		// For error 16, normal mode opens the renew dialog for the typed username; trial mode
		// shows a combined message and clears the trial flag.
		case 16: {
			if (!DataModel.getInstance().bIstTest) {
				Map<String, String> tempMap = new HashMap<String, String>();
				tempMap.put("User", editUsername.getText().toString());
				tempMap.put("RenewHintMsg",
						getString(R.string.passive_renew_hint));
				((MainActivity) context).showRenewDialog(tempMap);
			} else {
				showErrorMessage(getString(R.string.error_16) + ","
						+ getString(R.string.trail_message));
				DataModel.getInstance().bIstTest = false;
			}
			break;
		}
		default:
			super.handleResponeFailed(errno);

			break;
		}

	}

	@Override
	void handleBroadcastMessage(Intent intent) {
		super.handleBroadcastMessage(intent);
		Log.d(TAG, "intent " + intent);
		switch (intent.getAction()) {
		// The action must match the string broadcast by the timer task. Both buttons are reset
		// because the broadcast does not carry the mode that timed out.
		case "com.braravel.ACTINO_UERLOGIN_TIMEOUT": {
			bnLogin.setEnabled(true);
			bnLogin.setProgress(ConstValue.PROCESS_INIT);
			bnLogin_trail.setEnabled(true);
			bnLogin_trail.setProgress(ConstValue.PROCESS_INIT);

			Log.d(TAG, "bnLogin.getProgress:" + bnLogin.getProgress());
			showErrorMessage(getString(R.string.error_1002));
			break;
		}
		default:

			break;
		}
	}

	/**
	 * Trial mode skips the length checks because it sends fixed credentials.
	 */
	boolean isCommitParametersValid() {
		boolean result;
		if (DataModel.getInstance().bIstTest) {
			result = true;
		} else {
			result = (CheckValidity.isUsernameLengthValid(context, editUsername
					.getText().toString()) && CheckValidity
					.isPasswordLengthValid(context, editPassword.getText()
							.toString(), 
							CheckValidity.PASSWORD_MINIMAL_LENGTH)
			);
		}

		return result;
	}

	String getVersion() {
		return ((MainActivity) context).getAppInfo();
	}

	/**
	 * Clears both fields, then fills in the last username. The password is filled only if
	 * remember-password is on and that username is still in the saved set.
	 */
	void initUsernameAndPassword() {
		editUsername.setText("");
		editPassword.setText("");
		String lastUsername = getLastUsername();
		if (lastUsername.length() > 0) {
			editUsername.setText(lastUsername);
		}
		if (sPreference.getBoolean("login_remember_passwd",
				false)) {
			Set<String> usernames = getUsernames();
			if (usernames != null && usernames.contains(lastUsername)) {
				Logger.getLogger().d("usernames " + usernames);
				editPassword.setText(getDecryptPassword((lastUsername)));
			}
		}
	}

	boolean isCanAutoLogin() {
		Log.d(TAG,
				"isCanAutoLogin: "
						+ sPreference.getBoolean(
								"login_autologin", false));
		return (sPreference.getBoolean("login_autologin", false));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The fields are reloaded from preferences on every resume. Auto-login starts only while
		// the status ordinal is at or below NEED_AUTO_LOGIN and the auto-login preference is on.
		bnLogin.setEnabled(true);
		bnLogin.setProgress(ConstValue.PROCESS_INIT);
		Log.d(TAG, "bnLogin.getProgress:" + bnLogin.getProgress());

		initUsernameAndPassword();
		initUsernameAndPassword();
		if ((StatusMachine.getStatus().ordinal() <= StatusMachine.NEED_AUTO_LOGIN
				.ordinal()) && isCanAutoLogin()) {
			loginFunction();

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart exit ");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy enter");
		super.onDestroy();
		// The flag is set before cancelling because Timer.cancel does not stop a task that is
		// already running; that loop sees bDestory at its next check.
		bDestory = true;
		if (longinTimer != null) {
			longinTimer.cancel();
			longinTimer = null;
		}

		if (longinTask != null) {
			longinTask.cancel();
			longinTask = null;
		}
		Log.d(TAG, "onDestroy exit");
	}

	public String getUsername() {

		return editUsername.getText().toString();
	}

	/**
	 * Callback interface for the register button.
	 */
	public interface FragmentLoginCallback {
		public void onRegisterButtonClick();
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "v.getId() " + v.getId() + "; bnLogin.getProgress():"
				+ bnLogin.getProgress());

		switch (v.getId()) {
		case R.id.forget_passwd: {
			// Forget-password and register act only while bnLogin's progress is not 50.
			if (50 != bnLogin.getProgress()) {
				((MainActivity) getActivity()).onForgetPasswdButtonClick();
			}
			break;
		}

		// Each login button sets bIstTest before calling loginFunction, because every later step,
		// including the response handlers, reads the flag to pick its path.
		case R.id.login: {// "立即登录"
			DataModel.getInstance().bIstTest = false;
			loginFunction();

			break;
		}
		case R.id.register: {
			if (50 != bnLogin.getProgress()) {
				((MainActivity) getActivity()).onRegisterButtonClick();
			}

			break;
		}
		case R.id.login_trail: {// "免费体验"
			DataModel.getInstance().bIstTest = true;
			loginFunction();

			break;
		}
		default: {

			break;
		}
		}
	}

	/**
	 * Builds a new popup on each call, with its width matched to the username row. It is focusable
	 * and outside-touchable, so a touch outside closes it.
	 */
	public void showWindow(View parent, final TextView txt) {
		layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.myspinner_dropdown, null);
		listView = (ListView) layout.findViewById(R.id.listView);
		listView.setAdapter(adapter);

		popupWindow = new PopupWindow(parent);
		popupWindow.setWidth(spinnerlayout.getWidth());
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAsDropDown(parent, 0, 0);
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});

		// A pick fills both fields, using the saved password or an empty string, and nulls
		// popupWindow so loginFunction's dismiss step skips it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("listView.setOnItemClickListener ");
				System.out.println("list.get(arg2) " + list.get(position));
				editUsername.setText(list.get(position));
				editPassword.setText(getDecryptPassword(list.get(position)));
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

}
