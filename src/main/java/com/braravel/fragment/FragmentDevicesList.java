/*
 * Shows the user's devices in a pull-to-refresh list, lets one device be checked, and sends
 * connect and disconnect requests for that device. The device rows are maps held by DataModel
 * (keys such as checkState, imageLevel, onlineState, DeviceID and NATType); this fragment reads
 * them through mListItems and changes check and connection state by passing keyed maps to
 * DataModel.updateData. Requests leave through sendMessage, and results come back through
 * handleResponeSuccess/handleResponeFailed, changeConnectState and broadcasts routed into
 * handleBroadcastMessage. Each of these stores a new imageLevel or selection, recomputes the two
 * buttons from the checked row and posts an adapter refresh to the UI thread. onStart picks a
 * polling query from StatusMachine, and a NAT result that arrives while the state is
 * NEED_GET_DEVICES_LIST selects and connects a default device automatically.
 */
package com.braravel.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.MainActivity;
import com.braravel.R;
import com.braravel.custom.MyListView;
import com.braravel.data.AppExitStatus;
import com.braravel.data.DataCommonFunc;
import com.braravel.data.DataIndex;
import com.braravel.data.DataModel;
import com.braravel.data.DataValueSet;
import com.braravel.data.StatusMachine;
import com.braravel.data.UserSwitchStatus;
import com.braravel.service.ConstValue;
import com.braravel.service.MapSerializable;
import com.braravel.until.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FragmentDevicesList extends BaseFragmentWithResponse implements
		View.OnClickListener {
	private Button renewButton;
	TextView validDateTextView;
	TextView usernameTextView;
	/**
	 * Maps the onlineState codes to display text; getView looks each row's code up here, so it
	 * must be filled before the adapter draws.
	 */
	SparseArray<String> onlineStateArray;
	/**
	 * Keyed by the NAT_* constants and looked up in getView with the rating that getView derives
	 * for each row.
	 */
	SparseArray<String> NatStateArray;

	int currentConnectState;
	/**
	 * Kind of the last request sent; once it holds the state (disconnect) request,
	 * changeConnectState drops any connect response that arrives later.
	 */
	int currentOperationType;
	MyListView listView;

	private List<Map<String, Object>> mListItems;

	private ActionProcessButton mBnConnect;
	private ActionProcessButton mBnDisonnect;

	/**
	 * Position in mListItems of the checked device, or -1 when none is checked; every request and
	 * status update addresses the device at this index.
	 */
	private int mCheckedIndex = -1;
	/**
	 * ID of the device that was checked before the list was reloaded, so handleResponeSuccess can
	 * check the same device again in the new list.
	 */
	private String mLastCheckID = "";

	private BaseAdapter mAdapter;

	/**
	 * The context passed here is the one later null-checked before UI updates, used for toasts,
	 * and cast to MainActivity in renew.
	 */
	public FragmentDevicesList(Context context) {
		super(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_devices_list, container, false);

		validDateTextView = (TextView) view.findViewById(R.id.validdate);
		validDateTextView.setText(getValidDateString());
		// The text is set but the view stays hidden; updateValidDate still keeps the text current
		// after a renew broadcast.
		validDateTextView.setVisibility(View.GONE);
		usernameTextView = (TextView) view.findViewById(R.id.username);
		usernameTextView.setText(getString(R.string.username_title)
				+ DataModel.getInstance().getUserName());

		// Both lookup tables are built before the adapter is created because getView reads them
		// for every row.
		onlineStateArray = new SparseArray<String>();
		onlineStateArray.put(DataValueSet.ONLINE, getString(R.string.online));
		onlineStateArray.put(DataValueSet.OFFLINE, getString(R.string.offline));

		NatStateArray = new SparseArray<String>();
		NatStateArray.put(DataValueSet.NAT_UNKNOW, getString(R.string.device_NATState_Unknow));
		NatStateArray.put(DataValueSet.NAT_GOOD, getString(R.string.device_NATState_Good));
		NatStateArray.put(DataValueSet.NAT_BAD, getString(R.string.device_NATState_Bad));

		mBnConnect = (ActionProcessButton) view.findViewById(R.id.connect);
		mBnConnect.setOnClickListener(this);
		mBnDisonnect = (ActionProcessButton) view.findViewById(R.id.disconnect);
		mBnDisonnect.setOnClickListener(this);

		renewButton = (Button) view.findViewById(R.id.renew_bn);
		renewButton.setOnClickListener(this);
		renewButton.setVisibility(View.GONE);

		// The checked index is taken from the freshly loaded list before the adapter exists, so
		// the first draw marks the right row.
		mListItems = DataCommonFunc.getDevicesList();
		mCheckedIndex = getCheckedDeviceIndex();

		mAdapter = new DevicesListItemAdapter(getActivity(), mListItems);
		listView = (MyListView) view.findViewById(R.id.devices_list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list has a header row in front of the devices
				position -= 1;
				System.out.println("取position和mCheckedIndex的值:" + position
						+ "--" + mCheckedIndex);

				// selection may only change while the checked device is disconnected
				if (-1 != mCheckedIndex) {
					Map<String, Object> tempmap = mListItems.get(mCheckedIndex);
					int level = (Integer) tempmap.get("imageLevel");
					if (DataValueSet.IMAGE_LEVEL_CONNECT_INIT != level) {
						return;
					}
				}

				View lastitem = null;
				// getChildAt counts only visible children, header included, so the child index is
				// the data position plus one minus the first visible position: checked index 3
				// with first visible position 2 gives child 2; an off-screen row gives null.
				if (-1 < mCheckedIndex) {
					lastitem = listView.getChildAt(mCheckedIndex + 1
							- listView.getFirstVisiblePosition());
				}

				// Tapping the row that is already checked changes nothing.
				if (mCheckedIndex != position) {
					System.out.println("position " + position);

					// The radio buttons are flipped directly for immediate feedback; the model is
					// updated below and refresh then redraws every row from it.
					RadioButton rb1 = (RadioButton) (view
							.findViewById(R.id.checked_state_list_item));
					if (null != rb1) {
						System.out.println("rb1.setChecked(true)");
						rb1.setChecked(true);
					} else {
						System.out.println("rb1 == null");
					}

					if (null != lastitem) {
						RadioButton rb = ((RadioButton) lastitem
								.findViewById(R.id.checked_state_list_item));
						if (null != rb) {
							System.out.println("rb.setChecked(false)");
							rb.setChecked(false);
						} else {
							System.out.println("rb == null");
						}
					}

					// DataModel is given both the old and the new index so it can clear the
					// previous checkState and set the new one.
					int lastCheckedIndex = mCheckedIndex;
					mCheckedIndex = position;
					updateCheckedDeviceByIndex(lastCheckedIndex, mCheckedIndex);

					setConnectButtonsStatusAndListviewStatus();
					refresh();
				}
			}
		});

		// Pull-to-refresh polls without the connect flag, that is with QueryType 25.
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshRequest(false);
			}
		});

		return view;
	}

	/**
	 * Linear scan returning the first row whose checkState is true, or -1 for an empty list or
	 * when no row is checked; every row must hold a non-null Boolean checkState or the unboxing
	 * throws.
	 */
	int getCheckedDeviceIndex() {
		int checkedDeviceIndex = -1;
		for (int i = 0; i < mListItems.size(); i++) {
			Map<String, Object> tempmap = mListItems.get(i);
			if ((Boolean) tempmap.get("checkState")) {
				checkedDeviceIndex = i;
				Logger.getLogger().d("checkedDeviceIndex: " + checkedDeviceIndex);
				break;
			}
		}

		return checkedDeviceIndex;
	}

	/**
	 * Restores a selection after a successful reload: a single device is always checked; with
	 * several, the remembered device is checked only if its stored onlineState is 0; an empty list
	 * keeps no selection. Buttons and list are then redrawn.
	 */
	@Override
	public void handleResponeSuccess(Map<String, Object> responseMap) {
		super.handleResponeSuccess(responseMap);

		// mListItems is DataModel's live list, which a reload may already have shortened, so the
		// checked index is read from it again before it is used.
		mCheckedIndex = getCheckedDeviceIndex();
		if (-1 != mCheckedIndex) {
			mLastCheckID = (String) mListItems.get(mCheckedIndex).get(
					"DeviceID");
		}

		mListItems = DataCommonFunc.getDevicesList();

		Logger.getLogger().d("mListItems : " + mListItems);

		if (mListItems.size() == 1){
			Logger.getLogger().d("mCheckedIndex = " + mCheckedIndex);
			// With one device and index -1, DataModel gets lastCheckedIndex -1 and checkedIndex 0,
			// and the index is read back from the list afterwards.
			if (mCheckedIndex != 0) {
				updateCheckedDeviceByIndex(mCheckedIndex, 0);
				mCheckedIndex = getCheckedDeviceIndex();
			}
		} else if (mListItems.size() > 1) {
			String id = null;
			// While the initial device list is awaited, the device of the last successful
			// connection is preferred over the row that was checked before the reload.
			if (StatusMachine.NEED_GET_DEVICES_LIST == StatusMachine.getStatus()) {
				id = DataModel.getInstance().getLastConnectSuccessDeviceID();
			} else {
				id = mLastCheckID;
			}

			Map<String, Object> temp = DataCommonFunc.getOneDevice(id);
			// An ID that matches no device leaves the current selection as it is.
			if (null != temp) {
				int state = (Integer) temp.get("onlineState");
				if (0 == state) {
					Map<String, Object> updateMap = new HashMap<String, Object>();
					updateMap.put("dataIndex", DataIndex.updateCheckedStateById);
					// The current index goes along so DataModel can clear the old check while it
					// checks the row with this ID.
					updateMap.put("lastCheckedIndex", getCheckedDeviceIndex());
					updateMap.put("checkedId", id);
					DataModel.getInstance().updateData(updateMap);
					mCheckedIndex = getCheckedDeviceIndex();
				}
			}
		}
		setConnectButtonsStatusAndListviewStatus();
		refresh();
	}

	/**
	 * Ends the pull-to-refresh spinner so a failed request does not leave the list stuck in
	 * refreshing.
	 */
	@Override
	public void handleResponeFailed(int retcode) {
		super.handleResponeFailed(retcode);
		listView.onRefreshComplete();
	}

	/**
	 * Sets both buttons from the imageLevel of the checked row: connected disables connect and
	 * enables disconnect, idle the reverse, connecting keeps connect spinning and lets disconnect
	 * cancel, disconnecting disables both. With no checked row or an unknown level the buttons
	 * keep their state; if several rows were checked, the last one wins.
	 */
	void setConnectButtonsStatusAndListviewStatus(){
		for (Map<String,Object> tempmap : mListItems){
			Logger.getLogger().d("tempmap = " + tempmap);
			if ((Boolean)tempmap.get("checkState")){
				int level = (Integer)tempmap.get("imageLevel");
				Logger.getLogger().d("level " + level);
				switch (level){
				  case DataValueSet.IMAGE_LEVEL_CONNECT_SUCCESS:
				  {
					  mBnConnect.setProgress(ConstValue.PROCESS_COMPLETE);
					  mBnConnect.setEnabled(false);
					  mBnDisonnect.setProgress(ConstValue.PROCESS_INIT);
					  mBnDisonnect.setEnabled(true);
				  }
				  break;

				  case DataValueSet.IMAGE_LEVEL_CONNECT_INIT:
				  {
					  mBnConnect.setProgress(ConstValue.PROCESS_INIT);
					  mBnConnect.setEnabled(true);
					  mBnDisonnect.setProgress(ConstValue.PROCESS_COMPLETE);
					  mBnDisonnect.setEnabled(false);
				  }
				  break;

				  case DataValueSet.IMAGE_LEVEL_CONNECTING:
				  {
					  mBnConnect.setProgress(ConstValue.PROCESS_RUN);
					  mBnConnect.setEnabled(false);
					  mBnDisonnect.setProgress(ConstValue.PROCESS_INIT);
					  mBnDisonnect.setEnabled(true);
				  }
				  break;

				  case DataValueSet.IMAGE_LEVEL_DISNECTING:
				  {
					  mBnConnect.setProgress(ConstValue.PROCESS_INIT);
					  mBnConnect.setEnabled(false);
					  mBnDisonnect.setProgress(ConstValue.PROCESS_RUN);
					  mBnDisonnect.setEnabled(false);
				  }
				    break;

				  default:
					  break;
				}
			}
		}
	}

	@Override
	public void onStart() {
		Logger.getLogger().d("onStart enter StatusMachine.getStatus" + StatusMachine.getStatus());
		super.onStart();

		// Disconnect starts disabled and is re-enabled only once a checked row reports connecting
		// or connected.
		mBnDisonnect.setProgress(ConstValue.PROCESS_COMPLETE);
		mBnDisonnect.setEnabled(false);
		// The polling request depends on the shared status: a config update sends QueryType 15, a
		// pending or refreshable device list sends 27, and any other state sends 25.
		switch (StatusMachine.getStatus()) {
		case NEED_UPDATE_CONFIG_INFO:
			updateConfigInfo();
			break;
		case NEED_GET_DEVICES_LIST:
		case NEED_REFRESH_DEVICES_LIST:
			refreshRequest(true);
			break;

		default:
			refreshRequest(false);
			break;
		}
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();		
	}

	void updateConfigInfo() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("MessageID", Integer.toString(ConstValue.MSGID_Polling_Req));
		int iQueryType = 15;
		map.put("QueryType", Integer.toString(iQueryType));
		sendMessage(map);
	}

	/**
	 * needConnect is a boxed Boolean, so passing null would throw when it is unboxed in the test
	 * below.
	 */
	void refreshRequest(Boolean needConnect) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("MessageID", Integer.toString(ConstValue.MSGID_Polling_Req));
		if (needConnect)
			map.put("QueryType", Integer.toString(27));
		else
			map.put("QueryType", Integer.toString(25));
		sendMessage(map);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.renew_bn:
			renew();
			break;
		case R.id.connect:
			connectRequest();
			break;
		case R.id.disconnect:
			disconnectRequest();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the data for the renew dialog; the fragment's context must be a MainActivity,
	 * otherwise the cast throws ClassCastException.
	 */
	void renew() {
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put("User", DataModel.getInstance().getUserName());
		tempMap.put("RenewHintMsg", getString(R.string.initiative_renew_hint));
		((MainActivity)context).showRenewDialog(tempMap);
	}

	/**
	 * Sends the connect request for the checked device, then marks that row as connecting and sets
	 * StatusMachine to CONNECTING. The request goes out even when the context is null, but the
	 * model and UI are updated only when it is not.
	 */
	void connectRequest() {
		if (isCanConnect()) {
			Logger.getLogger().d("connectRequest enter !");
			HashMap<String, Object> commitMap = new HashMap<String, Object>();
			commitMap.put("MessageID",
					Integer.toString(ConstValue.MSGID_P2PConnectReq));
			String deviceId = (String) mListItems.get(mCheckedIndex).get(
					"DeviceID");
			commitMap.put("DeviceID", deviceId);
			commitMap.put("SocketType", "1");
			sendMessage(commitMap);
			if (context != null)
			{
				currentOperationType = ConstValue.MSGID_P2PConnectReq;
				// connecting
				updateConnectStatus(DataValueSet.IMAGE_LEVEL_CONNECTING);
				StatusMachine.setStatus(StatusMachine.CONNECTING);

				setConnectButtonsStatusAndListviewStatus();
				refresh();
			}
			Logger.getLogger().d("connectRequest exit !");
		}
	}

	/**
	 * Refuses an index outside the list, which covers -1 and an index left stale by a shorter
	 * list. An offline device is refused with a toast only when a context exists; with a null
	 * context the offline test is skipped and the result stays true.
	 */
	boolean isCanConnect() {
		boolean canConnect = true;
		Logger.getLogger().d("mCheckedIndex " + mCheckedIndex + "; context:" + context);

		if (mCheckedIndex < 0 || mCheckedIndex >= mListItems.size())
			canConnect = false;
		else if ((Integer) mListItems.get(mCheckedIndex).get("onlineState") == DataValueSet.OFFLINE
				&& context != null) {
			canConnect = false;
			
			Toast.makeText(context,
					getString(R.string.can_not_connect_offline_device), Toast.LENGTH_LONG).show();
		}
		
		return canConnect;
	}

	/**
	 * Asks for the connection state using the token and connect ID stored in DataModel; setting
	 * currentOperationType here makes changeConnectState ignore any later connect response.
	 */
	public void disconnectRequest() {
		if (isCanDisconnect()) {
			HashMap<String, Object> commitMap = new HashMap<String, Object>();
			commitMap.put("MessageID",
					Integer.toString(ConstValue.MSGID_P2PStateReq));
			String deviceId = (String) mListItems.get(mCheckedIndex).get(
					"DeviceID");
			commitMap.put("DeviceID", deviceId);
			commitMap.put("Token", DataModel.getInstance().getToken());
			commitMap.put("ConnectID", DataModel.getInstance().getConnectID());
			sendMessage(commitMap);
			currentOperationType = ConstValue.MSGID_P2PStateReq;
			// disconnecting
			updateConnectStatus(DataValueSet.IMAGE_LEVEL_DISNECTING);

			setConnectButtonsStatusAndListviewStatus();
			refresh();
		}
	}

	/**
	 * Disconnect is allowed only while the checked row is connected or still connecting; any other
	 * level shows a toast and returns false.
	 */
	boolean isCanDisconnect() {
		boolean canDisconnect = true;
		if (mCheckedIndex < 0)
			canDisconnect = false;
		else {
			Map<String, Object> map = mListItems.get(mCheckedIndex);

			if ((Integer) map.get("imageLevel") != DataValueSet.IMAGE_LEVEL_CONNECT_SUCCESS
					&& (Integer) map.get("imageLevel") != DataValueSet.IMAGE_LEVEL_CONNECTING)
			{
				canDisconnect = false;
				Toast.makeText(context,
						getString(R.string.can_not_disconnect), Toast.LENGTH_LONG).show();
			}
		}

		return canDisconnect;
	}

	/**
	 * Same selection rules as handleResponeSuccess, but it always prefers the last successfully
	 * connected device and returns without connecting when the list is empty, the device is not
	 * found, or its onlineState is not 0. A single device is connected whatever its state, and an
	 * offline one is then refused with a toast by isCanConnect.
	 */
	void autoConnectDefaultDevice() {
		Logger.getLogger().d("mListItems.size(): " + mListItems.size());
		if (mListItems.size() == 1){
			Logger.getLogger().d("mCheckedIndex = " + mCheckedIndex);
			if (mCheckedIndex != 0) {
				updateCheckedDeviceByIndex(mCheckedIndex, 0);
				mCheckedIndex = getCheckedDeviceIndex();
			}
		} else if (mListItems.size() > 1) {
			String id = DataModel.getInstance().getLastConnectSuccessDeviceID();
			Map<String, Object> temp = DataCommonFunc.getOneDevice(id);
			if (null == temp) {
				return;
			} else {
				int state = (Integer) temp.get("onlineState");
				if (0 == state) {
					Map<String, Object> updateMap = new HashMap<String, Object>();
					updateMap.put("dataIndex", DataIndex.updateCheckedStateById);
					updateMap.put("lastCheckedIndex", getCheckedDeviceIndex());
					updateMap.put("checkedId", id);
					DataModel.getInstance().updateData(updateMap);
					mCheckedIndex = getCheckedDeviceIndex();
				} else {
					return;
				}
			}
		} else {
			return;
		}

		connectRequest();
	}

	/**
	 * Callers may run off the UI thread, so the adapter update and the end of the refresh spinner
	 * are posted to it; a detached fragment skips both.
	 */
	void refresh() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
				}
			});
		}
	}

	/**
	 * Changes the checked row by position; DataModel receives the old index, which may be -1, and
	 * the new one.
	 */
	void updateCheckedDeviceByIndex(int lastCheckedIndex, int checkedIndex) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("dataIndex", DataIndex.updateCheckedStateByIndex);
		inputMap.put("lastCheckedIndex", lastCheckedIndex);
		inputMap.put("checkedIndex", checkedIndex);
		DataModel.getInstance().updateData(inputMap);
	}

	/**
	 * Fields arrive as strings and are parsed with Integer.valueOf, which throws
	 * NumberFormatException on null or non-numeric text. A non-zero ResultCode leaves the stored
	 * protocol and NAT types untouched.
	 */
	public void changeNATState(Map<String, Object> responseMap) {
		System.out.println("changeNATState responseMap " + responseMap + "; context=" + context);
		
		int iRetcode = Integer
				.valueOf((String) responseMap.get("ResultCode"));

		if (iRetcode == 0) {
			int iProtocolType = Integer
					.valueOf((String) responseMap.get("ProtocolType"));

			int iNATType = Integer
					.valueOf((String) responseMap.get("NATType"));

			DataModel.getInstance().setProtocolType(iProtocolType);
			DataModel.getInstance().setNATType(iNATType);

			if (context != null) {
				refresh();

				Logger.getLogger().d("getStatus(): " + StatusMachine.getStatus());
				// The status moves on before the auto-connect, so the default device is connected
				// only once while the initial list is awaited, not on every later NAT result.
				if (StatusMachine.NEED_GET_DEVICES_LIST == StatusMachine.getStatus()) {
					StatusMachine.setStatus(StatusMachine.NEED_REFRESH_DEVICES_LIST);
					autoConnectDefaultDevice();
				}
			}
		}
	}

	/**
	 * Turns a response into a connection level: a successful connect response gives connected and
	 * stores the connect ID and device; a failed one gives idle and stops the spinner; any other
	 * message ID also gives idle.
	 */
	public void changeConnectState(Map<String, Object> responseMap) {
		System.out.println("changeConnectState responseMap " + responseMap + "; context=" + context);
		int msgid = Integer.valueOf((String) responseMap.get("MessageID"));
		int retcode = Integer.valueOf((String) responseMap.get("ResultCode"));
		int level;

		if (msgid == ConstValue.MSGID_P2PConnectRsp) {
			/* ignore connect responses once a disconnect has been requested */
			if (currentOperationType == ConstValue.MSGID_P2PStateReq)
			{
				return;
			}
			if (retcode == 0) {
				level = DataValueSet.IMAGE_LEVEL_CONNECT_SUCCESS;
				DataModel.getInstance().setConnectID(
						(String) responseMap.get("ConnectID"));
				// The checked device's ID is recorded through saveConnectDeviceInfo after each
				// successful connection.
				DataModel.getInstance().saveConnectDeviceInfo((String)mListItems.get(mCheckedIndex).get("DeviceID"));
			}
			else {
				level = DataValueSet.IMAGE_LEVEL_CONNECT_INIT;
				handleResponeFailed(retcode);
			}
		}
		else {
			level = DataValueSet.IMAGE_LEVEL_CONNECT_INIT;
		}

		if (level == DataValueSet.IMAGE_LEVEL_CONNECT_INIT) {
			Logger.getLogger().d("AppExitStatus.getStatus() " + AppExitStatus.getStatus());
			// Relies on enum order: any exit state at or past APP_EXIT_START is advanced to the
			// completed disconnect and announced by broadcast; the user-switch block below follows
			// the same rule.
			if (AppExitStatus.getStatus().ordinal() >= AppExitStatus.APP_EXIT_START.ordinal()) {
				AppExitStatus.setStatus(AppExitStatus.APP_EXIT_DEVICE_DISCONNECT_COMPLETELY);
				DataModel.getInstance().sendBroadcast(new Intent("com.braravel.ACTION_APP_EXIT"));
			}

			if (UserSwitchStatus.getStatus().ordinal() >= UserSwitchStatus.USER_SWITCH_START.ordinal()) {
				UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_DEVICE_DISCONNECT_COMPLETELY);
				DataModel.getInstance().sendBroadcast(new Intent("com.braravel.ACTION_USER_SWITCH"));
			}
		}

		// The model is updated before the context check, so the stored level changes even when the
		// fragment is detached.
		updateConnectStatus(level);

		if (context != null) {
			setConnectButtonsStatusAndListviewStatus();
			refresh();
		}
	}

	/**
	 * Writes the level to DataModel for the checked device, matched by its ID; mCheckedIndex must
	 * be a valid position or the get throws.
	 */
	void updateConnectStatus(int level) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("dataIndex", DataIndex.updateConnectState);
		inputMap.put("DeviceID", mListItems.get(mCheckedIndex).get(
				"DeviceID"));
		inputMap.put("imageLevel", level);
		DataModel.getInstance().updateData(inputMap);
	}

	@Override
	void handleBroadcastMessage(Intent intent) {
		super.handleBroadcastMessage(intent);
		// Switching on a String calls equals on the action, so an intent without an action throws
		// NullPointerException here.
		switch (intent.getAction()) {
		case "com.braravel.ACTION_RENEW":
			updateValidDate();
			break;
		case "com.koolvpn.data.NEED_DISCONNECT_DEVICE":
			disconnectRequest();
			break;
		case "com.braravel.NATSTATE":
		{
				// The NAT response map travels inside a MapSerializable extra under the key
				// responseMap.
				MapSerializable dialogInfomapSerializable = (MapSerializable) intent.getSerializableExtra("responseMap");
				Map<String, Object> responseMap = dialogInfomapSerializable.getMap();
				changeNATState(responseMap);
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Broadcasts may arrive off the UI thread, so the text change is posted to it, and it is
	 * skipped while detached.
	 */
	void updateValidDate() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					validDateTextView.setText(getValidDateString());
				}
			});
		}
	}

	String getValidDateString() {
		long validDate = DataModel.getInstance().getValidDate();
		// The stored value is in seconds and Date takes milliseconds: 86400 becomes 86400000 ms,
		// one day after the epoch, and it is formatted in the device's default time zone.
		Date date = new Date(validDate * 1000); // 秒
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return getString(R.string.valid_date) + dateFormat.format(date);
	}

	/**
	 * Binds each device map to a row view by position; rows are addressed only by position, since
	 * getItem returns null and getItemId returns 0.
	 */
	class DevicesListItemAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater listContainer;
		private List<Map<String, Object>> listItems;

		public DevicesListItemAdapter(Context context, List<Map<String, Object>> listItems) {
			this.context = context;
			this.listContainer = LayoutInflater.from(this.context);
			this.listItems = listItems;
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = null;

			// New views are inflated once and their child views cached in a ListItemView tag; a
			// recycled view reuses the cached references.
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.device_list_item,
						null);

				listItemView.image = (ImageView) convertView
						.findViewById(R.id.connect_state_list_item);
				listItemView.name = (TextView) convertView
						.findViewById(R.id.name_list_item);
				listItemView.id = (TextView) convertView
						.findViewById(R.id.id_list_item);
				listItemView.onlineState = (TextView) convertView
						.findViewById(R.id.online_list_item);
				listItemView.NATState = (TextView) convertView
						.findViewById(R.id.NATState_list_item);
				listItemView.radioButton = ((RadioButton) convertView
						.findViewById(R.id.checked_state_list_item));

				System.out.println("radioButton id1"
						+ listItemView.radioButton.getId());
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			listItemView.image.setImageLevel((Integer) listItems.get(position)
					.get("imageLevel"));
			listItemView.name.setText((String) listItems.get(position).get(
					"DeviceName"));
			listItemView.id.setText(String.valueOf(listItems.get(position).get(
					"DeviceID")));
			int tempOnlineState = (Integer) listItems.get(position).get(
					"onlineState");
			ForegroundColorSpan redSpan;
			if (tempOnlineState == DataValueSet.ONLINE) {
				redSpan = new ForegroundColorSpan(Color.BLUE);
			} else {
				redSpan = new ForegroundColorSpan(Color.RED);
			}

			String strOnlineState = onlineStateArray.get(tempOnlineState);
			SpannableStringBuilder builder = new SpannableStringBuilder(
					strOnlineState);
			// The span covers the whole state text, blue for online and red otherwise.
			builder.setSpan(redSpan, 0, strOnlineState.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			listItemView.onlineState.setText(builder);

			int iRealNatType;
			int iDeviceState = Integer.parseInt(listItems.get(position)
					.get("NATType").toString());

			int iNatType = DataModel.getInstance().getNATType();

			// Combines the device's NAT type with the local one: a 0 on either side gives rating
			// 0, a sum below 7 gives 1, and otherwise 2. For example 3 and 3 sum to 6 and give 1,
			// while 4 and 3 sum to 7 and give 2.
			if (iDeviceState == 0 || iNatType == 0)
				iRealNatType = 0;
			else if ((iNatType + iDeviceState) < 7)
				iRealNatType = 1;
			else
				iRealNatType = 2;

			listItemView.NATState.setText(NatStateArray.get(iRealNatType));

			// Without click or focus the radio button does not take the tap, so the list's item
			// click listener receives it and handles selection.
			listItemView.radioButton.setClickable(false);
		    listItemView.radioButton.setFocusable(false);
			listItemView.radioButton.setId(position);

			System.out.println("radioButton id2"
					+ listItemView.radioButton.getId());

			// When nothing is checked the first row is drawn checked, and the clamped value is
			// stored back into mCheckedIndex.
			mCheckedIndex = mCheckedIndex >= 0 ? mCheckedIndex : 0;
			listItemView.radioButton.setChecked(position == mCheckedIndex ? true
					: false);

			return convertView;
		}
	}

	/**
	 * Holder cached in each row's tag so getView can rebind a recycled row without repeated
	 * findViewById calls.
	 */
	public final class ListItemView {
		public ImageView image;
		public TextView name;
		public TextView id;
		public TextView onlineState;
		public TextView NATState;
		public RadioButton radioButton;
	}
}
