/*
 * Hosts the app's single screen and acts as the client side of a bound proxy service: requests are
 * packed into a map and sent through mSMessenger, and replies arrive on mHandler, which routes
 * them by queue type and MessageID to data-model updates, page fragments or in-app broadcasts.
 * Pages are fragments cached in fragmentArray under a message ID or page index and shown through
 * switchFragments, which also keeps fragmentBackStack in step for the back key and the menu. User
 * switching and app exit are multi-stage chains driven by global status enums plus self-sent
 * broadcasts, each stage advancing the status and rebroadcasting until the chain ends. The service
 * is bound only after VPN consent in onActivityResult, so commitMsg reports the service as
 * initializing until onServiceConnected runs.
 */
package com.braravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braravel.custom.AutoCompleteEditView;
import com.braravel.data.AppExitStatus;
import com.braravel.data.DataIndex;
import com.braravel.data.DataKeySet;
import com.braravel.data.DataModel;
import com.braravel.data.DataValueSet;
import com.braravel.data.StatusMachine;
import com.braravel.data.UserSwitchStatus;
import com.braravel.fragment.BaseFragmentWithResponse;
import com.braravel.fragment.FragementAreamin;
import com.braravel.fragment.FragmentAreaList;
import com.braravel.fragment.FragmentBindDevice;
import com.braravel.fragment.FragmentClientsList;
import com.braravel.fragment.FragmentFAQ;
import com.braravel.fragment.FragmentLogin;
import com.braravel.fragment.FragmentModifyDeviceName;
import com.braravel.fragment.FragmentModifyUserinfo;
import com.braravel.fragment.FragmentRegister;
import com.braravel.fragment.FragmentSettings;
import com.braravel.fragment.FragmentUnbindDevice;
import com.braravel.service.ConstValue;
import com.braravel.service.MapSerializable;
import com.braravel.service.Proxyservice;
import com.braravel.until.Logger;
import com.braravel.upgrade.UpdateManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements FragmentLogin.FragmentLoginCallback{
	
	private static final String TAG = "MainActivity";
	/**
	 * Fixed notification id, so each sendNotifyMsg replaces the previous notification, and onStart
	 * cancels it when the screen comes back.
	 */
	private static final int NOTIFICATION_FLAG = 1;
	UpdateManager mManager = null;
	
	/**
	 * Page fragments keyed by the same number that switchFragments and handleResponseRelateWithUi
	 * use; login and main page are created in initFragments, the rest on first use by
	 * createFragmentById.
	 */
	SparseArray<Fragment> fragmentArray;
	/**
	 * Keys of shown pages, oldest first; the last entry is the visible page. A key appears at most
	 * once because updateFragmentBackStack truncates back to an existing key instead of pushing it
	 * again.
	 */
	List<Integer> fragmentBackStack;
    ProgressDialog progressDialog;
    
    /**
     * Maps a server error number to a string resource id; built once in initErrorStringArray and
     * read by getErrnoString.
     */
    SparseIntArray errorStringArray;
	
	/**
	 * Reply messenger around mHandler, set as replyTo on every outgoing message so the service's
	 * answers land in handleMessage.
	 */
	public Messenger mCMessenger;
	/**
	 * Messenger to the bound service; null until onServiceConnected and again after
	 * onServiceDisconnected, which is how commitMsg and isServiceConnected tell whether requests
	 * can be sent.
	 */
	public Messenger mSMessenger;
	Notification mnotification = null;
	
	/**
	 * Runs on the main thread and receives every service reply; the payload must be a
	 * MapSerializable under "map", and msg.what picks the handler. Returning false lets the
	 * Handler's own handleMessage run as well.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				Logger.getLogger().d("msg : " + msg);
				MapSerializable mapSerializable = (MapSerializable) msg.getData().getSerializable("map");
				Map<String, Object> map = mapSerializable.getMap();
				// A null or empty map is only logged, so such a message has no further effect.
				if((null != map) && (map.size() > 0)){
					Logger.getLogger().d("map info："+ map.toString());	
					switch(msg.what){
					case ConstValue.QUEUE_MESSAGE_Operation:
						handleOperationMsg(map);
						break;
					case ConstValue.QUEUE_MESSAGE_NetMessage://This message type is Internet message
						handleInternetMsg(map);
						break;
					case ConstValue.QUEUE_MESSAGE_Notify:// This message type notify except InternetMsg and localMsg
						handleNotifyMsg(map);
						break;
					// Config replies go straight to the data model without touching any page.
					case ConstValue.QUEUE_MESSAGE_RetConfig://load config
						DataModel.getInstance().updataConfig(map);
						break;
					default:
						Logger.getLogger().d("This msg type(" + msg.what + ") is not supported!");
						break;
					}
				}else{
					Logger.getLogger().d("map " + map);
				}
				return false;
			}
		});
	UserSwitchBroadcastReceiver userSwitchReceiver;
	String username;
	AppExitBroadcastReceiver appExitReceiver;
	/**
	 * Creates and caches the fragment for a key; keys not listed here leave fragmentArray without
	 * an entry, which callers check for. Key 2 is the state-list page, the same key
	 * switchToStateList and the polling branch use.
	 */
	void createFragmentById(int msgid){
		Logger.getLogger().d("createFragmentById msgid :" + msgid);
		switch(msgid){
			case ConstValue.MSGID_UserRegisterRsp:
				fragmentArray.put(msgid, new FragmentRegister(this));
				break;
			case ConstValue.MSGID_UserLoginRsp:
				fragmentArray.put(msgid, new FragmentLogin(this));
				break;
			case ConstValue.MSGID_ModifyDeviceInfoRsp:
				fragmentArray.put(msgid, new FragmentModifyDeviceName(this));
				break;
			case ConstValue.MSGID_UserUnBindDeviceRsp:
				fragmentArray.put(msgid, new FragmentUnbindDevice(this));
				break;
			case ConstValue.MSGID_UserBindDeviceRsp:
				fragmentArray.put(msgid, new FragmentBindDevice(this));
				break;
		case ConstValue.MSGID_QueryClientsListRsp:
			fragmentArray.put(msgid, new FragmentClientsList(this));
			break;
			case ConstValue.SETTINGS_PAGE_INDEX:
				fragmentArray.put(msgid, new FragmentSettings());
				break;
			case 2:
				fragmentArray.put(msgid, new FragmentAreaList(this));
				break;
			case ConstValue.MSGID_ModifyUserinfo:
				fragmentArray.put(msgid, new FragmentModifyUserinfo(this));
				break;
			case ConstValue.FAQ_INDEX:
				fragmentArray.put(msgid, new FragmentFAQ(this));
				break;
		
		}
	}
	
	/**
	 * Passes a response to the fragment registered for msgid, creating it first if needed; the
	 * second null check catches keys createFragmentById does not know. The fragment must extend
	 * BaseFragmentWithResponse or the cast fails.
	 */
	void handleResponseRelateWithUi(int msgid, Map<String, Object> map){
		if(fragmentArray.get(msgid) == null){//create fragment according to msgid
			createFragmentById(msgid);
		}
		if(fragmentArray.get(msgid) == null){//check if the msgid is supported
			Logger.getLogger().d("This message id(" + msgid + ") is not supported!");
		}else{
			((BaseFragmentWithResponse) fragmentArray.get(msgid)).handleResponse(map);
		}
	}
	
    /**
     * Handles service notifications that are neither network responses nor operations; MessageID
     * and ResultCode arrive as decimal strings.
     */
    void handleNotifyMsg(Map<String, Object> map){
		Logger.getLogger().d("map = " + map);
		int msgid = Integer.valueOf((String) map.get("MessageID"));
		switch (msgid) {
			case ConstValue.MSG_TYPE_NET_RESET:
				int iRetCode = Integer.valueOf((String) map.get("ResultCode"));
				// The connection indicator is reset first in either case. ResultCode 0 sends the
				// user back to the login page through clientLogout; any other code starts the app
				// exit chain.
				DataModel.getInstance().updataConnectState(DataValueSet.IMAGE_LEVEL_CONNECT_INIT);
				if(0 == iRetCode){
					clientLogout(true);
				}else{
					startAppExitTask();
				}
				break;
			case ConstValue.MSG_TYPE_NATCHECKRSP:
				// Relayed unchanged to in-app listeners as the NATSTATE broadcast.
				needSendBroadcast(msgid, map);
				break;
				
			default:
				Logger.getLogger().d("This msgid(" + msgid + ") is not supported!");
		}
	}
    
	/**
	 * Acts only when the status machine is at or past LOGIN_SUCCESS, comparing enum ordinals, so
	 * the declaration order in StatusMachine matters. With bError true the text is only notified
	 * and userSwitch jumps straight to the logout-complete stage; with false a toast is shown too
	 * and the full switch chain runs, including a logout request.
	 */
	void clientLogout(Boolean bError){
		Logger.getLogger().d("StatusMachine: " + StatusMachine.getStatus());
		if(StatusMachine.getStatus().ordinal() >= StatusMachine.LOGIN_SUCCESS.ordinal()){
			String strErr;
			if(bError)
				strErr = getString(R.string.user_hasLogout);
			else
			{
				strErr = getString(R.string.need_logout);
				Toast.makeText(this, strErr, Toast.LENGTH_LONG).show();
			}
			sendNotifyMsg(strErr);
			userSwitch(bError);
		}
	}

	/**
	 * Dispatches network responses by MessageID. Responses tied to one page go through
	 * handleResponseRelateWithUi, client-info and delete responses become broadcasts, and P2P
	 * responses update the main page.
	 */
	void handleInternetMsg(Map<String, Object> map){
		int msgid = Integer.valueOf((String) map.get("MessageID"));
		switch (msgid) {
			case ConstValue.MSGID_PushText:
				handlePushText(map);
				break;
			case ConstValue.MSGID_ClientNeedBeOffline:
				clientLogout(false);
				break;
			case ConstValue.MSGID_P2PConnectRsp:
			case ConstValue.MSGID_P2PStateRsp:
				changeConnectState(map);
				break;
			case ConstValue.MSGID_ModifyClientInfoRsp:
			case ConstValue.MSGID_DeleteClientRsp:
				needSendBroadcast(msgid, map);
				break;
			case ConstValue.MSGID_UserRegisterRsp:
				handleResponseRelateWithUi(msgid, map);
				break;
			case ConstValue.MSGID_UserLoginRsp:
				handleResponseRelateWithUi(msgid, map);
				break;
			case ConstValue.MSGID_UserBindDeviceRsp:
				handleResponseRelateWithUi(msgid, map);
				break;
			case ConstValue.MSGID_UserUnBindDeviceRsp:
				handleResponseRelateWithUi(msgid, map);
				break;
			case ConstValue.MSGID_QueryClientsListRsp:
				handleResponseRelateWithUi(msgid, map);
				break;
			case ConstValue.MSGID_ModifyDeviceInfoRsp:
				handleResponseRelateWithUi(msgid, map);
				break;
			// All four account-change responses share the one user-info page, so they are routed
			// to its key rather than their own message IDs.
			case ConstValue.MSGID_UserModifyPasswordRsp:
			case ConstValue.MSGID_ModifyUsernameRsp:
			case ConstValue.MSGID_ModifyEmailRsp:
			case ConstValue.MSGID_ResetAccountRsp:
				handleResponseRelateWithUi(ConstValue.MSGID_ModifyUserinfo, map);
				break;
			case ConstValue.MSGID_UserLogOutRsp:
				handrleUserLogoutRsp(map);
				break;
			case ConstValue.MSGID_AccountRenewRsp:
				handleAccountRenewRsp(map);
				break;
			case ConstValue.MSGID_Polling_Rsp:

				// QueryType is a bit mask; each bit asks for one part of the polling answer.
				// Example: a mask with both the CLIENT and AREALIST bits and ResultCode 0 updates
				// both the device list and the state info.
				int iRetCode = Integer.valueOf((String) map.get("ResultCode"));
				int iQueryType = Integer.valueOf((String) map.get("QueryType"));
				Boolean bNeedUpgrade = false;
				// When a new version is found, updateVersion starts the upgrade and returns 0, and
				// the client and area parts of this reply are then skipped.
				if((iRetCode == 0) && ((iQueryType & ConstValue.MSG_QUERYTYPE_VERSION) > 0)){//program version
					if(0 == updateVersion(map))
						bNeedUpgrade = true;
				}
				if( !bNeedUpgrade ){
					if(((iQueryType & ConstValue.MSG_QUERYTYPE_CLIENT) > 0)){ //基本信息
						if(iRetCode == 0){
							Map<String, Object> userMap = new HashMap<String, Object>();
							@SuppressWarnings("unchecked")
							ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) map.get("DeviceList");
							// Only the first entry of DeviceList becomes the user's device. An empty
							// list leaves the user info unchanged. The whole list goes to the
							// device list below.
							if(list.size () > 0){
								userMap.put("DeviceID", list.get(0).get("DeviceID"));
								userMap.put("DeviceState", list.get(0).get("DeviceState"));
								DataModel.getInstance().updataUserInfo(userMap);
							}
							Map<String, Object> devicesMap = new HashMap<String, Object>();
							devicesMap.put(DataKeySet.DATA_INDEX, DataIndex.allDevices);
							devicesMap.put(DataKeySet.DEVICES_LIST, list);
							DataModel.getInstance().updateData(devicesMap);
						}
					}
					if(((iQueryType & ConstValue.MSG_QUERYTYPE_AREALIST) > 0)){ // 状态
						if(iRetCode == 0){
							Map<String, Object> areaMap = new HashMap<String, Object>();
							areaMap.put("CurrentState", map.get("CurrentState"));
							// The remote states arrive as one semicolon-separated string, e.g.
							// "a;b;c" becomes a three-element array.
							String[] tmpList = ((String)map.get("RemoteStateList")).split(";");
							areaMap.put("RemoteStateList", tmpList);
							DataModel.getInstance().updataStateInfo(areaMap);
						}
						// The state-list page is refreshed only while it is the visible page, and
						// even when ResultCode is non-zero.
						if(getFragmentBackStackTopIndex() == 2)
							handleResponseRelateWithUi(2, map);
					}
				}

				// The main page always receives the full polling reply, whether or not an upgrade
				// began.
				handleResponseRelateWithUi(msgid, map);
				break;
			default:
				Logger.getLogger().d("This message id(" + msgid + ") is not supported!");
		}
	}
	
	/**
	 * Logout step shared by both chains: local data is cleared, then an app exit in progress is
	 * advanced before a user switch is considered, so exit wins if both are running. In every case
	 * the status machine ends at READLY_TO_LOGIN.
	 */
	void handrleUserLogoutRsp(Map<String, Object> map){
		DataModel.getInstance().reSetData();
		if(AppExitStatus.getStatus().ordinal() >= AppExitStatus.APP_EXIT_START.ordinal()){
			Logger.getLogger().d("sendBroadcast APP_EXIT_USER_LOGOUT_COMPLETELY");
			AppExitStatus.setStatus(AppExitStatus.APP_EXIT_USER_LOGOUT_COMPLETELY);
			sendBroadcast(new Intent("com.braravel.ACTION_APP_EXIT"));
		}else if(UserSwitchStatus.getStatus().ordinal() >= UserSwitchStatus.USER_SWITCH_START.ordinal()){
			Logger.getLogger().d("sendBroadcast USER_SWITCH_USER_LOGOUT_COMPLETELY");
			UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_USER_LOGOUT_COMPLETELY);
			sendBroadcast(new Intent("com.braravel.ACTION_USER_SWITCH"));
		}
		StatusMachine.setStatus(StatusMachine.READLY_TO_LOGIN);
	}

	void handlePushText(Map<String, Object> map){
		sendNotifyMsg((String) map.get(ConstValue.PUSH_TEXT));
	}

	/**
	 * Returns 1 when there is nothing to install, that is an empty PackageVersion or one equal to
	 * getAppInfo's "name.code" string, and 0 after handing url and name to UpdateManager. The
	 * manager is created once and cleared in onDestroy.
	 */
	int updateVersion(Map<String, Object> map){
		if(mManager == null){
			mManager = new UpdateManager(this, new String());
		}
		Map<String, String> updateMap = new HashMap<String, String>();
		String strVersion = (String)map.get("PackageVersion");
		updateMap.put("url", (String)map.get("PackageURL"));
		updateMap.put("name", strVersion);
		Logger.getLogger().d("strVersion " + strVersion + "; getAppInfo:" + getAppInfo());
		if(strVersion.equals("") || strVersion.equals(getAppInfo())){
			return 1;
		}
		mManager.update(updateMap);
		return 0;
	}
	

	/**
	 * ValidDate is parsed as an int and stored before the success toast. The progress dialog
	 * opened by commitRenew is closed whatever the result, and the raw map is broadcast as
	 * ACTION_RENEW afterwards.
	 */
	void handleAccountRenewRsp(Map<String, Object> map){
		int retcode = Integer.valueOf((String) map.get("ResultCode"));
		String toastMsg;
		if(retcode == 0){
			int validDate = Integer.valueOf(((String) map.get("ValidDate")));
			DataModel.getInstance().setValidDate(validDate);
			toastMsg = new StringBuilder(getString(R.string.renew))
			.append(" ").append(getString(R.string.error_0)).toString();
		}
		else{
			// Failure text comes from the error table; unknown codes give the generic
			// unknown-error string.
			toastMsg = getErrnoString(retcode);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
		
		Logger.getLogger().d("handleAccountRenewRsp retcode " + map.get("ResultCode"));
		
		needSendBroadcast(ConstValue.MSGID_AccountRenewRsp, map);
	}

	/**
	 * Wraps the map in a MapSerializable under "responseMap" and broadcasts it; setPackage limits
	 * delivery to receivers in this app. IDs without a mapping give an empty action string.
	 */
	void needSendBroadcast(int msgid, Map<String, Object> map){
		
		String action = switchMsgidToAction(msgid, map);
		Intent intent = new Intent();
		//transmit map
		MapSerializable mapSerializable = new MapSerializable();
		mapSerializable.setMap(map);
		intent.putExtra("responseMap", mapSerializable);
		intent.setAction(action); 
		intent.setPackage(getPackageName());
		sendBroadcast(intent); 
		
	}
	/**
	 * Only the IDs listed here get an action; the map argument is not read.
	 */
	String switchMsgidToAction(int id, Map<String, Object> map){
		String action = "";
		switch(id){
			case ConstValue.MSGID_AccountRenewRsp:
				action = "com.braravel.ACTION_RENEW";
				break;
			case ConstValue.MSGID_ModifyClientInfoRsp:
				action = "com.braravel.ACTION_MODIFY_CLIENT_INFO";
				break;
			case ConstValue.MSGID_DeleteClientRsp:
				action = "com.braravel.ACTION_DELETE_CLIENT";
				break;
			case ConstValue.MSGID_PushText:
				action = "com.braravel.ACTION_PUSH_TEXT";
				break;
			case ConstValue.MSGID_ClientNeedBeOffline:
				action = "com.braravel.ACTION_CLIENT_NEED_BE_OFFLINE";
				break;
			case ConstValue.MSGID_Update_Version:
				action = "com.braravel.ACTION_UPDATE_VERSION";
				break;
			case ConstValue.MSG_TYPE_NATCHECKRSP:
				action = "com.braravel.NATSTATE";
				break;
			default:
				break;
		}
		return action;
	}
	/**
	 * Shows the login page 3 seconds after registration succeeds; the Timer hands the switch to the
	 * UI thread.
	 */
	public void registerSuccess(){
		TimerTask task = new TimerTask() {

			public void run() {

				runOnUiThread(new Runnable() {
					public void run() {
						switchFragments(ConstValue.MSGID_UserLoginRsp);
					}
				});

			}
		};
		Timer timer = new Timer();
		timer.schedule(task, 3*1000);//Delay 3 seconds to login page
	}
	
	/**
	 * Shows the page stored under key 2, the same key createFragmentById and the polling branch
	 * use for the state list.
	 */
	public void switchToStateList(){
		switchFragments(2);
	}
	
	public void switchToModifyAccount(){
		switchFragments(ConstValue.MSGID_ModifyUserinfo);
	}
	public void switchToBindDevice() {
		switchFragments(ConstValue.MSGID_UserBindDeviceRsp);
	}
	
	/**
	 * A login reached through auto-login next needs the config info, a manual one the device list.
	 * The token is cached here because pretreatMsg attaches it to later requests, then the main
	 * page is shown.
	 */
	public void loginSuccess(){
		if(StatusMachine.getStatus() == StatusMachine.NEED_AUTO_LOGIN){
			StatusMachine.setStatus(StatusMachine.NEED_UPDATE_CONFIG_INFO);
		}else{
			StatusMachine.setStatus(StatusMachine.NEED_GET_DEVICES_LIST);
		}
		
		sessionToken = DataModel.getInstance().getToken();
		Logger.getLogger().d("sessionToken " + (sessionToken != null ? "received" : "null"));
		switchFragments(ConstValue.MSGID_Polling_Rsp);
	}
	
	void handleOperationMsg(Map<String, Object> map){
		Logger.getLogger().d("map = " + map);

	}
	
	/**
	 * Sends a request of the given queue type straight to the service, unlike commitMsg which
	 * always uses the network queue and adds the token. A null map sends the message with no data
	 * bundle.
	 */
	public void sendMessage(int type, HashMap<String, Object> mapValue){
		
		Message msg = new Message();
		msg.what = type;
		msg.replyTo = mCMessenger;
		
		if(mapValue != null){
			MapSerializable tempMapSerializable = new MapSerializable();
			tempMapSerializable.setMap(mapValue);
			Bundle bundle = new Bundle();
			bundle.putSerializable("map", tempMapSerializable);
			msg.setData(bundle);
		}
		try {
			
			mSMessenger.send(msg);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Passing null instead of savedInstanceState means the framework restores no saved
		// fragments; pages are rebuilt by initFragments once the service is bound.
		super.onCreate(null);
		
		setContentView(R.layout.activity_main);
		
		Logger.getLogger().d("onCreate enter");
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//fragment
		if(fragmentBackStack == null){
			fragmentBackStack = new ArrayList<Integer>();
		}
		// INITING is moved to NEED_AUTO_LOGIN in onServiceConnected.
		StatusMachine.setStatus(StatusMachine.INITING);
		DataModel.getInstance().setHandle(this);
	}

	@Override
	protected void onStart() {

		super.onStart();
		
		NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Removes any notification posted by sendNotifyMsg while the app was in the background.
		mNM.cancel(NOTIFICATION_FLAG);
		
		DataModel.getInstance().reloadState();
		
		// On a first run or after an upgrade the guide activity is started and no binding happens
		// in this call; otherwise the VPN consent check leads on to binding the service.
		if(IsFirstBoot()){
			PreferenceManager.setDefaultValues(this, R.xml.setup_page, false);
			//show guide pages
			Intent intent2show = new Intent(this, GuideActivity.class);
			startActivity(intent2show);
		}else{
			setOverflowShowingAlways();
			vpnservice();
		}
		Logger.getLogger().d("onStart exit ");
		
		
	}
	
	@Override
	protected void onStop() {
		Logger.getLogger().d("onStop enter");
		super.onStop();
	}
	
	@SuppressLint("NewApi")
	private void setOverflowShowingAlways() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * VpnService.prepare returns an intent when the user still has to consent; with no intent the
	 * consent already exists and onActivityResult is called directly as if the user had accepted.
	 */
	void vpnservice() {
		Intent intent = VpnService.prepare(this); //check Android OS VPN
		Logger.getLogger().d("vpnservice intent" + intent);
		if(intent != null)
			startActivityForResult(intent, 0);
		else{
			onActivityResult(0, Activity.RESULT_OK, null);
		}
	}
	
	private ServiceConnection mServiceConn = null;

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		Logger.getLogger().d("onActivityResult result " + result);
		// Consent leads to binding and page setup; refusal sends the task to the back and ends the
		// process.
		if (result == Activity.RESULT_OK){
			// Bound once: a later onStart keeps the connection it already has.
			if (mServiceConn == null) {
				mServiceConn = new MYServiceConnection();
				Intent intent = new Intent(this, com.braravel.service.Proxyservice.class);
				boolean isBindSucessed = bindService(intent, mServiceConn, BIND_AUTO_CREATE); //bind and invoke service
				Logger.getLogger().d("isBindSucessed " + isBindSucessed);
				if (!isBindSucessed)
					mServiceConn = null;
			}
			// init runs on every accepted result, but its error table and fragment cache are built
			// only the first time; after that it just reshows the page on top of the back stack.
			init();
		}else{
			moveTaskToBack(true);
			System.exit(0);
		}
		Logger.getLogger().d("onActivityResult exit ");
	}

	/**
	 * Links the bound service to this activity's messengers and to the global status.
	 */
	public class MYServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.getLogger().d("onServiceDisconnected" );
			
			// Clearing the messenger makes commitMsg show the initializing toast instead of
			// sending. The broadcast moves a user switch to its final stage, but it is received
			// only while userSwitch has a receiver registered.
			mSMessenger = null;
			UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_USER_LOGOUT_COMPLETELY);
			MainActivity.this.sendBroadcast(new Intent("com.braravel.ACTION_USER_SWITCH"));
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			Logger.getLogger().d("onServiceConnected");

			mSMessenger = new Messenger(service);
			mCMessenger = new Messenger(mHandler);
			
			// The Init message is sent first, before the status moves out of INITING and before
			// the config load.
			MainActivity.this.sendMessage(ConstValue.QUEUE_MESSAGE_Init, null);
			if(StatusMachine.getStatus() == StatusMachine.INITING){
				StatusMachine.setStatus(StatusMachine.NEED_AUTO_LOGIN);
			}
			
			DataModel.getInstance().loadConfig();

		}

	}
	
	/**
	 * The main page, created in initFragments, updates its own view first. Only a successful
	 * response that is not a connect response, that is a successful disconnect, yields text, and
	 * it is shown only while no app exit is running.
	 */
	public void changeConnectState(Map<String, Object> map){
		((FragementAreamin)fragmentArray.get(ConstValue.MSGID_Polling_Rsp)).changeConnectState(map);
		
		String setError = "";
		int iRetCode = Integer.valueOf((String) map.get("ResultCode"));
		int msgid = Integer.valueOf((String) map.get("MessageID"));
		if(iRetCode == 0){
			if(msgid == ConstValue.MSGID_P2PConnectRsp){
				setError = "";
			}else{
				setError = getString(R.string.disconnect_device_success);
			}					
		}
		else{
			setError = "";
		}

		if(("" != setError) &&(AppExitStatus.APP_EXIT_INIT == AppExitStatus.getStatus()))
			sendNotifyMsg(setError);
	}
	
	public String getFilePath(Uri uri){
		String sdPath = null;
		String path = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist){
			File sdDir = Environment.getExternalStorageDirectory();//获取根目录
			sdPath = sdDir.getAbsolutePath();
		}
		Logger.getLogger().d("sdPath " + sdPath);
		Logger.getLogger().d("uri " + uri.toString());		
		
		return path;
	}
	/**
	 * Builds "versionName.versionCode", e.g. name 1.2 and code 5 give "1.2.5"; returns null if the
	 * package lookup throws. IsFirstBoot and updateVersion compare against this string.
	 */
	public String getAppInfo(){
		String version=null;
		try {
			String pkName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
			int versionCode = this.getPackageManager().getPackageInfo(pkName, 0).versionCode;
			version = versionName + "." + versionCode;
			} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	/**
	 * Returns true and stores the current version when it differs from the saved PackageVersion,
	 * so the guide shows after install and after each upgrade. With a matching version it stays
	 * true until hasScanedAllGuidePages is set.
	 */
	private Boolean IsFirstBoot(){
	
		SharedPreferences preferences = getSharedPreferences("sharedPreferenceVPN", 0);  
		String tempString = getAppInfo();
		if(!tempString.equals(preferences.getString("PackageVersion", null))) { 
			Editor editor = preferences.edit();
			editor.putString("PackageVersion", tempString);
			editor.commit();
			
			return true;
		} 
		return !preferences.getBoolean("hasScanedAllGuidePages", false);
				
	}
    private void init(){
		Logger.getLogger().d("init enter");
		initErrorStringArray();
        initFragments();
	}
    
    /**
     * Looks up the string resource named "error_N" for each listed number; the table is built only
     * once per activity.
     */
    private void initErrorStringArray(){
		if(null == errorStringArray){
			errorStringArray = new SparseIntArray();
			int[] errorNo = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
					1000, 1001, 1002, 1003, 1004, 1005, 1007, 1008, 1009};
			int length = errorNo.length;
			String packageName = getPackageName();
			for(int i = 0; i < length; i++){
				// getIdentifier yields 0 when no resource has that name.
				int resId = getResources().getIdentifier("error_" + errorNo[i], "string", packageName);
				errorStringArray.put(errorNo[i], resId);
			}
		}
		
	}

	/**
	 * Login and main pages are created here; changeConnectState, the disconnect steps and
	 * onClickRemoveUsername read these two entries without creating them. With a non-empty back
	 * stack the top page is reshown, otherwise the login page.
	 */
	private void initFragments(){
		if(fragmentArray == null){
			fragmentArray = new SparseArray<Fragment>();
			
			fragmentArray.put(ConstValue.MSGID_UserLoginRsp, new FragmentLogin(this));
			fragmentArray.put(ConstValue.MSGID_Polling_Rsp, new FragementAreamin(this));
		}
		
		if( -1 != getFragmentBackStackTopIndex())
			switchFragments(getFragmentBackStackTopIndex());
		else
			switchFragments(ConstValue.MSGID_UserLoginRsp);
	}
	
	/**
	 * Keeps each key once: an existing key drops every entry above it, a new key is pushed.
	 * Example: with [login, main, settings], showing main gives [login, main]; showing FAQ then
	 * gives [login, main, FAQ].
	 */
	void updateFragmentBackStack(int fragmentIndex){
		Logger.getLogger().d("fragmentIndex " + fragmentIndex);
		int index = fragmentBackStack.indexOf(fragmentIndex);
		if(index >= 0){
			while(index < fragmentBackStack.size() - 1){
				fragmentBackStack.remove((fragmentBackStack.size() - 1));
				
			}
		}
		else{
			fragmentBackStack.add(fragmentIndex);		
		}
		Logger.getLogger().d("fragmentBackStack " + fragmentBackStack);
	}
	
	/**
	 * Returns -1 for an empty stack, which initFragments, backMenu and MenuItemsShow treat as no
	 * page.
	 */
	int getFragmentBackStackTopIndex(){
		if(fragmentBackStack.size() == 0)
			return -1;
		else{
			Logger.getLogger().d("getFragmentBackStackTopIndex: " + String.valueOf(fragmentBackStack.get(fragmentBackStack.size() - 1)));
			return fragmentBackStack.get(fragmentBackStack.size() - 1);
		}
	}
	
	int popFragmentBackStack(){
		if(fragmentBackStack.size() == 0){
			return -1;
		}else{
			return fragmentBackStack.remove((fragmentBackStack.size() - 1));
		}
	}
	
	void gotoLoginPage(){
		switchFragments(ConstValue.MSGID_UserLoginRsp);
	}
	
	/**
	 * Creates the fragment on demand, replaces the content area with it and records the key.
	 * commitAllowingStateLoss lets this run from timers and broadcasts that may fire after the
	 * activity's state is saved.
	 */
	private void switchFragments(int id){
		Logger.getLogger().d("id:"+id);
		if(fragmentArray.get(id) == null){
			createFragmentById(id);
		}
	
		FragmentTransaction transaction = getFragmentManager().beginTransaction();  
		transaction.replace(R.id.main_content, fragmentArray.get(id));  
		transaction.commitAllowingStateLoss();
		
		updateFragmentBackStack(id);
	}
	
	/**
	 * Starts the user-switch chain and shows the login page. Each stage updates UserSwitchStatus
	 * and broadcasts ACTION_USER_SWITCH, which handleUserSwitch reads to run the next stage.
	 * Example: from the menu bError is false, so the chain starts at USER_SWITCH_START and passes
	 * disconnect and logout; with bError true it jumps straight to the final stage.
	 */
	public void userSwitch(Boolean bError){
		if(null == userSwitchReceiver){
			Logger.getLogger().d("registerReceiver userSwitchReceiver");
			userSwitchReceiver = new UserSwitchBroadcastReceiver();
			registerReceiver(userSwitchReceiver, new IntentFilter("com.braravel.ACTION_USER_SWITCH"));
		}
		if(bError){
			StatusMachine.setStatus(StatusMachine.READLY_TO_LOGIN);
			UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_USER_LOGOUT_COMPLETELY);
		}else
			UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_START);
		switchFragments(switchMenuIdToFragmentIndex(R.id.action_change_user));
		
		sendBroadcast(new Intent("com.braravel.ACTION_USER_SWITCH"));
	}
	class UserSwitchBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleUserSwitch();
		}
	}
	
	/**
	 * Runs the step for the current stage; other stages are ignored.
	 */
	void handleUserSwitch(){
		Logger.getLogger().d("UserSwitchStatus.getStatus() " + UserSwitchStatus.getStatus());
		switch(UserSwitchStatus.getStatus()){
			case USER_SWITCH_START:
				deviceDisconnectForUserSwitch();
				break;
			case USER_SWITCH_DEVICE_DISCONNECT_COMPLETELY:
				logoutForUserSwitch();
				break;
			case USER_SWITCH_USER_LOGOUT_COMPLETELY:
				clearAndSaveDataForUserSwitch();
				break;
			default:
				break;
		}
	}
	/**
	 * With a live connection the main page is asked to disconnect and the stage is not advanced
	 * here; otherwise the stage moves on and is rebroadcast at once.
	 */
	void deviceDisconnectForUserSwitch(){
		if(DataModel.getInstance().iConnnectState != DataValueSet.IMAGE_LEVEL_CONNECT_INIT){
			((FragementAreamin)fragmentArray.get(ConstValue.MSGID_Polling_Rsp)).disconnectRequest();
		}else{
			UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_DEVICE_DISCONNECT_COMPLETELY);
			sendBroadcast(new Intent("com.braravel.ACTION_USER_SWITCH"));
		}
		
	}
	
	/**
	 * Sends a logout request only when logged in; its response advances the chain in
	 * handrleUserLogoutRsp. Otherwise the stage is advanced directly.
	 */
	void logoutForUserSwitch(){
		if(StatusMachine.getStatus().ordinal() >= StatusMachine.LOGIN_SUCCESS.ordinal())
			commitLogoutReq();
		else{
			UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_USER_LOGOUT_COMPLETELY);
			sendBroadcast(new Intent("com.braravel.ACTION_USER_SWITCH"));
		}
	}
	
	/**
	 * Final stage: resets the status for the next switch and removes the receiver, so later
	 * user-switch broadcasts are ignored until userSwitch registers it again.
	 */
	void clearAndSaveDataForUserSwitch(){
		UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_INIT);
		if(userSwitchReceiver != null){
			Logger.getLogger().d("unregisterReceiver userSwitchReceiver");
			unregisterReceiver(userSwitchReceiver);
			userSwitchReceiver = null;
		}
	}
	void commitLogoutReq(){
		Logger.getLogger().d("Status()" + StatusMachine.getStatus() + " " + StatusMachine.getStatus().ordinal());
		Logger.getLogger().d("LOGIN_SUCCESS" + StatusMachine.LOGIN_SUCCESS + " " + StatusMachine.LOGIN_SUCCESS.ordinal());
		if(StatusMachine.getStatus().ordinal() >= StatusMachine.LOGIN_SUCCESS.ordinal()){
			HashMap<String, Object> commitMap = new HashMap<String, Object>();
			// The request is a map with MessageID as a decimal string; commitMsg adds the token.
			commitMap.put("MessageID", String.valueOf(ConstValue.MSGID_UserLogOutReq));
			commitMsg(commitMap);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean isBackKey;
		Logger.getLogger().d("onKeyDown enter!");
		// The back key is always consumed and routed through backMenu instead of finishing the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backMenu();
			isBackKey = true;
		}else{
			isBackKey = super.onKeyDown(keyCode, event);
		}
		return isBackKey;
	}

	//RegisterFragment
	@Override
	public void onRegisterButtonClick() {
		switchFragments(ConstValue.MSGID_UserRegisterRsp);

	}
	
	public void onForgetPasswdButtonClick() {
		Logger.getLogger().d("onForgetPasswdButtonClick");
		switchFragments(ConstValue.MSGID_ModifyUserinfo);
	}
	
	/**
	 * Forwards the clicked view's id to the login page, which initFragments has placed in
	 * fragmentArray.
	 */
	public void onClickRemoveUsername(View view){
		
		Logger.getLogger().d(view.getId() + ", " + view.toString());
		
		((FragmentLogin) fragmentArray.get(ConstValue.MSGID_UserLoginRsp)).removeUsername(view.getId());
		
	}
	
	/**
	 * Returns 1 when the service is not yet bound and a toast is shown, else 0; a failed send is
	 * only logged and still returns 0.
	 */
	public int commitMsg(HashMap<String, Object> map){
		int iret = 0;
		if(mSMessenger == null){
			Logger.getLogger().d("mSMessenger == null");
			Toast.makeText(this, getString(R.string.service_initializing), Toast.LENGTH_LONG).show();
			iret = 1;//service uninit
		}else{	
			Message msg = pretreatMsg(map);
			try {
				mSMessenger.send(msg);
			} catch (RemoteException e) {
				Logger.getLogger().d("mSMessenger.send(msg) failed");
				e.printStackTrace();
			}
		}
		
		return iret;
	}
	
	
	//test modifyDeviceInfo Response
	void testModifyDeviceInfoRetcode(){
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Logger.getLogger().d("start ConstValue.MSGID_ModifyDeviceInfoRsp");
				Message msgtest = new Message();
				msgtest.what = ConstValue.QUEUE_MESSAGE_NetMessage;
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("MessageID", Integer.toString(ConstValue.MSGID_ModifyDeviceInfoRsp));
				map.put("ResultCode", Integer.toString((int)(2 * Math.random())));
				
				MapSerializable tempMapSerializable = new MapSerializable();
				tempMapSerializable.setMap(map);
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", tempMapSerializable);
				msgtest.setData(bundle);
				
				mHandler.sendMessage(msgtest);
			
			}
		};		
		timer.schedule(task, 5 * 1000);
	}
	
	
	//test connect and disconnect response
	void testConnectAndDisconnectRetcode(final int msgid){
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Logger.getLogger().d("start ConstValue.testConnectAndDisconnectRetcode");
				Message msgtest = new Message();
				msgtest.what = ConstValue.QUEUE_MESSAGE_Notify;
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("MessageID", Integer.toString(msgid));
				map.put("ResultCode", Integer.toString((int)(2 * Math.random())));
				
				MapSerializable tempMapSerializable = new MapSerializable();
				tempMapSerializable.setMap(map);
				Bundle bundle = new Bundle();
				bundle.putSerializable("map", tempMapSerializable);
				msgtest.setData(bundle);
				
				mHandler.sendMessage(msgtest);
			
			}
		};		
		timer.schedule(task, 3 * 1000);//for test 
	}
	
	/**
	 * Every committed message goes on the network queue. The session token is added to the
	 * caller's own map for all requests except login, register and modify password; before
	 * loginSuccess it is null.
	 */
	Message pretreatMsg(HashMap<String, Object> map){
		Message msg = new Message();
		int msgid = Integer.valueOf((String) map.get("MessageID"));
		msg.what = ConstValue.QUEUE_MESSAGE_NetMessage;
		Logger.getLogger().d("messenger: " + msg.what + map);
		
		if(msgid != ConstValue.MSGID_UserLoginReq 
				&& msgid != ConstValue.MSGID_UserRegisterReq
				&& msgid != ConstValue.MSGID_UserModifyPasswordReq)
			map.put("Token", sessionToken);
		MapSerializable tempMapSerializable = new MapSerializable();
		tempMapSerializable.setMap(map);
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", tempMapSerializable);
		msg.setData(bundle);
		return msg;
	}
	public boolean isServiceConnected(){
		return (mSMessenger != null);
	}
	
	String sessionToken;
	@Override
	protected void onDestroy(){
		
		Logger.getLogger().d("onDestroy mServiceConn = " + mServiceConn);
		// Releases the service binding and any receivers still registered so they do not outlive
		// the activity.
		if(mServiceConn != null){
			unbindService(mServiceConn);
		}
		if(userSwitchReceiver != null){
			unregisterReceiver(userSwitchReceiver);
		}
		if(appExitReceiver != null){
			unregisterReceiver(appExitReceiver);
		}
		
		if(null != mManager){
			mManager.Clear();
			mManager = null;
		}
		super.onDestroy();
	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Called before each showing of the menu, so item visibility follows the page currently on top
	 * of the back stack.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		//根据页面判断菜单的展开
		MenuItemsShow(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Logger.getLogger().d("item.id " + item.getItemId() + ", R.id.action_app_exit: " + R.id.action_app_exit);
		
		// Exit asks for confirmation, change user starts the user-switch chain, the Hidden item
		// acts like the back key, and every other item opens the page mapped by
		// switchMenuIdToFragmentIndex.
		if(item.getItemId() == R.id.action_app_exit){
			showAppExitDialog();
		}
		else if(item.getItemId() == R.id.action_change_user){
			userSwitch(false);
		}
		else if(item.getItemId() == R.id.action_Hidden){
			backMenu();
		}else{
			switchFragments(switchMenuIdToFragmentIndex(item.getItemId()));
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Empty stack starts the app exit; on the login or main page the app goes to the background
	 * and keeps running; on any other page the top is popped and the new top is shown.
	 * switchFragments then finds that key already on top, so the stack is unchanged.
	 */
	public void backMenu(){
		if(-1 == getFragmentBackStackTopIndex()){
			startAppExitTask();
		}else if((getFragmentBackStackTopIndex() == ConstValue.MSGID_UserLoginRsp) || (getFragmentBackStackTopIndex() == ConstValue.MSGID_Polling_Rsp)){
			moveTaskToBack(true);
			if(DataModel.getInstance().iConnnectState == DataValueSet.IMAGE_LEVEL_CONNECT_SUCCESS)
				Toast.makeText(this, (getString(R.string.service_backrun)), Toast.LENGTH_LONG).show();
		}else{
			popFragmentBackStack();
			switchFragments(getFragmentBackStackTopIndex());
		}
	}
	public void showAppExitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.exit_app_hint));
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {    
			@Override    
			public void onClick(DialogInterface dialog, int which) {  
				Logger.getLogger().d("appExit ok");
				startAppExitTask();
			}    
		});    
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {    
			@Override    
			public void onClick(DialogInterface dialog, int which) {  
				Logger.getLogger().d("appExit cancel");
			}    
		});  
		builder.create().show();
	}
	
	/**
	 * Registers the exit receiver, then after 100 ms on a Timer thread marks exit as started and
	 * broadcasts ACTION_APP_EXIT, which starts handleAppExit's chain.
	 */
	public void startAppExitTask(){
		if(null == appExitReceiver){
			Logger.getLogger().d("registerReceiver appExitReceiver");
			appExitReceiver = new AppExitBroadcastReceiver();
			registerReceiver(appExitReceiver, new IntentFilter("com.braravel.ACTION_APP_EXIT"));
		}

		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				AppExitStatus.setStatus(AppExitStatus.APP_EXIT_START);
				MainActivity.this.sendBroadcast(new Intent("com.braravel.ACTION_APP_EXIT"));
			}
		};
		timer.schedule(timerTask, 100);
	}
	
	/**
	 * Each broadcast runs one exit stage: START sends the task back and disconnects the device,
	 * the disconnect stage logs out, the logout stage unbinds the service, and the clear-and-save
	 * stage ends the process.
	 */
	void handleAppExit(){
		Logger.getLogger().d("AppExitStatus.getStatus(): " + AppExitStatus.getStatus());
		switch(AppExitStatus.getStatus()){
		case APP_EXIT_INIT:
		case APP_EXIT_CLEAR_AND_SAVE_DATA_COMPLETELY:
			System.exit(0);
			break;
		case APP_EXIT_START:
			{
				moveTaskToBack(true);
				deviceDisconnectBeforeAppExit();
				break;
			}
		case APP_EXIT_DEVICE_DISCONNECT_COMPLETELY:
			userLogoutBeforeAppExit();
			break;
		case APP_EXIT_USER_LOGOUT_COMPLETELY:
			clearAndSaveDataBeforeAppExit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Logged in: a logout request is sent and its response in handrleUserLogoutRsp advances the
	 * stage. Not logged in: the stage is advanced and rebroadcast at once.
	 */
	void userLogoutBeforeAppExit(){
		if(StatusMachine.getStatus().ordinal() >= StatusMachine.LOGIN_SUCCESS.ordinal()){
			commitLogoutReq();
		}else{
			AppExitStatus.setStatus(AppExitStatus.APP_EXIT_USER_LOGOUT_COMPLETELY);
			sendBroadcast(new Intent("com.braravel.ACTION_APP_EXIT"));
		}
	}
	
	/**
	 * The disconnect is requested on the main page's fragment and the status is not advanced here.
	 * The chain continues on a later ACTION_APP_EXIT broadcast.
	 */
	void deviceDisconnectBeforeAppExit(){
		if(DataModel.getInstance().iConnnectState != DataValueSet.IMAGE_LEVEL_CONNECT_INIT){
				((FragementAreamin)fragmentArray.get(ConstValue.MSGID_Polling_Rsp)).disconnectRequest();
		}else{
			AppExitStatus.setStatus(AppExitStatus.APP_EXIT_DEVICE_DISCONNECT_COMPLETELY);
			sendBroadcast(new Intent("com.braravel.ACTION_APP_EXIT"));
		}
	}
	/**
	 * Unbinds the service, then marks the last stage so the next broadcast ends the process.
	 */
	void clearAndSaveDataBeforeAppExit(){
		if(mServiceConn != null){
			Logger.getLogger().d("clearAndSaveDataBeforeAppExit unbindService");
			unbindService(mServiceConn);
		}
		AppExitStatus.setStatus(AppExitStatus.APP_EXIT_CLEAR_AND_SAVE_DATA_COMPLETELY);
		sendBroadcast(new Intent("com.braravel.ACTION_APP_EXIT"));
	}
	/**
	 * Maps a menu item to a fragment key; unknown items return 0.
	 */
	int switchMenuIdToFragmentIndex(int id){
		int returnIndex = 0;
		switch(id){
			case R.id.action_settings:
				returnIndex = ConstValue.SETTINGS_PAGE_INDEX;
				break;
			case R.id.action_change_user:
				returnIndex = ConstValue.MSGID_UserLoginRsp;
				break;
			case R.id.action_bind_device:
				returnIndex = ConstValue.MSGID_UserBindDeviceRsp;
				break;
			case R.id.action_modify_password:
				returnIndex = ConstValue.MSGID_ModifyUserinfo;
				break;
			case R.id.action_clients_list:
				returnIndex = ConstValue.MSGID_QueryClientsListRsp;
				break;
			case R.id.action_unbind_device:
				returnIndex = ConstValue.MSGID_UserUnBindDeviceRsp;
				break;
			case R.id.action_modify_device_name:
				returnIndex = ConstValue.MSGID_ModifyDeviceInfoRsp;
				break;
			case R.id.action_FAQ:
				returnIndex = ConstValue.FAQ_INDEX;
				break;	
			default:
				Logger.getLogger().d("This action type is not support!");
				break;
		}
		Logger.getLogger().d("returnIndex " + returnIndex);
		return returnIndex;
	}
	/**
	 * Picks item visibility by the page on top of the back stack; any page other than login and
	 * main gets the base set.
	 */
	void MenuItemsShow(Menu menu) {
		switch (getFragmentBackStackTopIndex()) {
		case ConstValue.MSGID_UserLoginRsp:
			loginPageMenuItemsShow(menu);
			break;
		case ConstValue.MSGID_Polling_Rsp:
			areamainPageMenuItemsShow(menu);
			break;
		default:
			baseMenuItemsShow(menu);
			break;
		}
	}
	//用户登录页面显示的菜单项
	void loginPageMenuItemsShow(Menu menu){
		// Login page: Hidden with the hide title, settings, exit and FAQ only.
		for(int i = 0; i < menu.size(); i++){
			if(menu.getItem(i).getItemId() == R.id.action_Hidden){
				menu.getItem(i).setTitle(R.string.action_hidden);
				menu.getItem(i).setVisible(true);
			}else if((menu.getItem(i).getItemId() == R.id.action_settings) || (menu.getItem(i).getItemId() == R.id.action_app_exit)
				||(menu.getItem(i).getItemId() == R.id.action_FAQ)){
				menu.getItem(i).setVisible(true);
			}else{
				menu.getItem(i).setVisible(false);
			}
		}
	}
	
	void areamainPageMenuItemsShow(Menu menu){
		for(int i = 0; i < menu.size(); i++){
			// When bIstTest is set, the main page shows only Hidden, settings, exit, change user
			// and FAQ. Otherwise all items show, except bind device while the connection state is
			// not IMAGE_LEVEL_CONNECT_INIT.
			if(DataModel.getInstance().bIstTest){
				if(menu.getItem(i).getItemId() == R.id.action_Hidden){
					menu.getItem(i).setTitle(R.string.action_hidden);
					menu.getItem(i).setVisible(true);
				}else if((menu.getItem(i).getItemId() == R.id.action_settings) || (menu.getItem(i).getItemId() == R.id.action_app_exit)
					|| (menu.getItem(i).getItemId() == R.id.action_change_user) 
					|| (menu.getItem(i).getItemId() == R.id.action_FAQ)){
					menu.getItem(i).setVisible(true);
				}else{
					menu.getItem(i).setVisible(false);
				}
			}else{
				if((menu.getItem(i).getItemId() == R.id.action_bind_device)
						&&( DataValueSet.IMAGE_LEVEL_CONNECT_INIT != DataModel.getInstance().iConnnectState)){
					menu.getItem(i).setVisible(false);
				}else{
					menu.getItem(i).setVisible(true);
					
					if(menu.getItem(i).getItemId() == R.id.action_Hidden){
						menu.getItem(i).setTitle(R.string.action_hidden);
					}
				}
			}
		}
	}
	
	/**
	 * Other pages: only FAQ and the Hidden item, retitled as back, which backMenu handles by
	 * popping the page.
	 */
	void baseMenuItemsShow(Menu menu){
		for(int i = 0; i < menu.size(); i++){
			if(menu.getItem(i).getItemId() == R.id.action_Hidden){
				menu.getItem(i).setTitle(R.string.action_back);
				menu.getItem(i).setVisible(true);
			}else if((menu.getItem(i).getItemId() == R.id.action_FAQ)){
				menu.getItem(i).setVisible(true);
			}else{
				menu.getItem(i).setVisible(false);
			}
		}
	}
	
	/**
	 * Absent numbers read as -1 from the table and give the generic unknown-error text.
	 */
	public String getErrnoString(int errno){
		return -1 == errorStringArray.get(errno, -1)? getString(R.string.error_unknow) : (getString(errorStringArray.get(errno)));
	}
	
	/**
	 * Builds the renew dialog from the map's RenewHintMsg and User values. The user name must be 1
	 * to 58 letters, digits or underscores, and the pay code 1 to 36 of the same.
	 */
	public void showRenewDialog(final Map<String, String> map){
		AlertDialog.Builder renewDialog = new AlertDialog.Builder(MainActivity.this);
		LayoutInflater inflater = (LayoutInflater) this
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.renew, null);
		renewDialog.setView(layout);
		
		TextView hintMsg = (TextView) layout.findViewById(R.id.renew_hint_msg);
		hintMsg.setText(map.get("RenewHintMsg"));
		
		final AutoCompleteEditView renewUserName = (AutoCompleteEditView) layout.findViewById(R.id.renew_user);
		renewUserName.setAdapterString("^[a-zA-Z0-9_]{1,58}$", getString(R.string.username_format_error), null);
		renewUserName.setText(map.get("User"));
		
		final AutoCompleteEditView renewCode = (AutoCompleteEditView) layout.findViewById(R.id.renew_code);
		renewCode.setAdapterString("^[a-zA-Z0-9_]{1,36}$", getString(R.string.pay_code_format_error), null);
		
		renewDialog.setPositiveButton(getString(R.string.renew), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.getLogger().d("renewUserName:" + renewUserName.getText().toString());
				Logger.getLogger().d("renewCode:" + renewCode.getText().toString());
			
				// An invalid field keeps the dialog open with a toast so the user can correct it;
				// only valid input closes it and sends the renewal.
				boolean isRenewUsernameValid =renewUserName.isCheckOK();
				boolean isRenewCodeValid = renewCode.isCheckOK();
				Logger.getLogger().d("isRenewValid:(" + isRenewUsernameValid + " , " + isRenewCodeValid);
				//show toast error
				if(!isRenewUsernameValid){
					setDialogHideAuto(dialog, false);
					Toast.makeText(MainActivity.this, getString(R.string.error_2), Toast.LENGTH_LONG).show();
				}else if(!isRenewCodeValid){
					setDialogHideAuto(dialog, false);
					Toast.makeText(MainActivity.this, getString(R.string.error_15), Toast.LENGTH_LONG).show();
				}else{
					setDialogHideAuto(dialog, true);
					commitRenew(renewUserName.getText().toString(), renewCode.getText().toString());
				}
			}});
		
		renewDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDialogHideAuto(dialog, true);
				Logger.getLogger().d("clickNegativeButton");
			}});
		
		renewDialog.show();
	}

	/**
	 * Sets the dialog's private mShowing field by reflection. With false the dialog treats itself
	 * as already hidden, so the dismiss that follows a button click does nothing and it stays on
	 * screen; true lets that dismiss close it. Reflection failures are only printed.
	 */
	void setDialogHideAuto(DialogInterface dialog, boolean hideAuto){
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, hideAuto); //set mShowing to hideAuto by reflection
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Sends the renewal with User and PayCode, then shows a progress dialog that
	 * handleAccountRenewRsp dismisses.
	 */
	void commitRenew(String userName, String payCode){
		HashMap<String, Object> commitMap = new HashMap<String, Object>();
		commitMap.put("MessageID", String.valueOf(268501017));
		commitMap.put("User", userName);
		commitMap.put("PayCode", payCode);
		commitMsg(commitMap);
		
		showProgressDialog(getString(R.string.dialog_msg_renewing));
	}
	
	/**
	 * Indeterminate and cancelable; the reference is kept so the response handler can close it.
	 */
	void showProgressDialog(String message){
		progressDialog = ProgressDialog.show(this,null,message, true, true);
	}
	
	class AppExitBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores ACTION_APP_EXIT when the status is before APP_EXIT_START in enum order.
			if(AppExitStatus.getStatus().ordinal() >= AppExitStatus.APP_EXIT_START.ordinal())
				handleAppExit();
		}
	}
	
	/**
	 * Shows the text as a toast when this app's process is in the foreground; otherwise posts a
	 * notification with sound that opens MainActivity. The fixed id means a new notification
	 * replaces the old one.
	 */
	void sendNotifyMsg(String strError){
		
		Logger.getLogger().d("sendNotifyMsg strError:" + strError);
		
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses(); 
		for (RunningAppProcessInfo process : processes) { 
			if(process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(getPackageName())){
				Toast.makeText(this, strError, Toast.LENGTH_LONG).show();
				return;
			}
		}
		CharSequence contentTitle = "PASS WORLD"; // 通知栏标题
		long when = System.currentTimeMillis();
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	            new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT ); // 点击跳转到指定activity
		// API 16 and later use Notification.Builder; older versions fill the legacy fields and
		// call setLatestEventInfo.
		if(16 <= Build.VERSION.SDK_INT){
			// 版本要求
			mnotification = new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher).setWhen(when)
			.setDefaults(Notification.DEFAULT_SOUND)
			.setContentIntent(contentIntent).setContentTitle(contentTitle)
			.setContentText(strError).build();
		}else{
			mnotification = new Notification();
			mnotification.when = when;
			mnotification.icon = R.drawable.ic_launcher;
			mnotification.defaults=Notification.DEFAULT_SOUND;
			mnotification.setLatestEventInfo(this, "PASS WORLD", strError,  contentIntent); // 点击跳转到指定activity
		}
		
	    NotificationManager mNotificationManager = (NotificationManager)
	    		getSystemService(Context.NOTIFICATION_SERVICE);
	    //Send the notification to system
	    mNotificationManager.notify(NOTIFICATION_FLAG, mnotification);
	    
	    Logger.getLogger().d("notify " + NOTIFICATION_FLAG + " " + mnotification);
	}
}
