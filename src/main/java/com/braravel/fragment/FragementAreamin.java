/*
 * Builds a settings-style list screen with account, device and remote-state rows plus connect and
 * disconnect controls, and drives the connection state held in DataModel. The list adapter
 * inflates each row and stores its view holders in fragment fields;
 * setConnectButtonsStatusAndListviewStatus reads those fields and enables or disables buttons
 * according to DataModel.iConnnectState. Connect and disconnect requests go out through
 * sendMessage as maps keyed by MessageID. Responses come back into changeConnectState, which picks
 * a new level, may schedule a retry through cheeckReconnect, and then refreshes the controls.
 * Broadcast intents reach handleBroadcastMessage, which re-binds rows, refreshes controls or
 * starts a disconnect.
 */
package com.braravel.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.MainActivity;
import com.braravel.R;
import com.braravel.custom.DoubleProcessButton;
import com.braravel.data.AppExitStatus;
import com.braravel.data.DataModel;
import com.braravel.data.DataValueSet;
import com.braravel.data.StatusMachine;
import com.braravel.data.UserSwitchStatus;
import com.braravel.service.ConstValue;
import com.braravel.service.MapSerializable;
import com.braravel.until.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FragementAreamin extends BaseFragmentWithResponse
{
	/**
	 * Holder for the connect/disconnect row; it stays null until the adapter inflates the
	 * CONNECT_OPERATE row, and setConnectButtonsStatusAndListviewStatus dereferences it without a
	 * check.
	 */
	private DoubleProcessButton connect_operate;
	private IcoButtonpPreference device_info;
	private IcoButtonpPreference device_status;
	private IcoButtonpPreference account_info;
	private IcoButtonpPreference connect_area;
	/**
	 * Button on the GROUPOPERATE_DIVIDER row; a click on it opens the state list, and it is
	 * enabled only in the CONNECT_INIT state when bIstTest is not set.
	 */
	private ActionProcessButton btareaChange;
	/**
	 * One-shot retry of the connect request, created by cheeckReconnect and cancelled by
	 * disconnectRequest.
	 */
	TimerTask retryTask;  
	Timer retryTimer;
	
	// trail:
	TimerTask trailTask;  
	/**
	 * Started when a connection succeeds while bIstTest is set; after 30 minutes it sends the same
	 * state request that disconnectRequest sends, and it is cancelled once the state returns to
	 * CONNECT_INIT.
	 */
	Timer trailTimer;
	//
	
	String strReconnectErrFormat;
	/**
	 * Automatic retries since the last success or reset; connectRequest moves the UI to CONNECTING
	 * only while this is 0.
	 */
	int iReconnectCount;
	/**
	 * Result code of the last failed attempt; a non-zero value is shown in the status bar, and 0
	 * clears it.
	 */
	int iReconnectErr;
	/**
	 * Kind of the last request sent, MSGID_P2PConnectReq or MSGID_P2PStateReq; changeConnectState
	 * uses it to drop connect responses that arrive after a disconnect was asked for.
	 */
	int currentOperationType;
	/**
	 * Copied from the "connect_autoconnect" preference on each connectRequest; cheeckReconnect
	 * reads it after a failure.
	 */
	boolean bAutoReconnectFlag=false;
	  
	public FragementAreamin(Context context)
	{
		super(context);
	}

	/**
	 * Filled from string resources in onCreateView; these labels double as row keys, matched
	 * case-insensitively by the adapter and exactly by the click handler against the row tag.
	 */
	String GROUPINFO_DIVIDER;
	String ACCOUNT_INFO;
	String DEVICE_INFO;
	String DEVICE_STATUS;

	String GROUPOPERATE_DIVIDER;
	String CONNECT_STATE;
	String CONNECT_OPERATE;
	ListView listView;
	private BaseAdapter mAdapter;
	private List<String> mListItems;
	/**
	 * Maps DataValueSet.ONLINE and OFFLINE to display text for the device status row.
	 */
	SparseArray<String> onlineStateArray; 

	/**
	 * Sends a polling request each time the fragment starts, and shows a long toast when bIstTest
	 * is set.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("MessageID", Integer.toString(ConstValue.MSGID_Polling_Req));
		map.put("QueryType", Integer.toString(31));
		
		sendMessage(map);

		// trail:
		if(DataModel.getInstance().bIstTest)
		{
			// The toast needs an attached activity, so it is skipped while detached.
			if(getActivity()!=null)
				Toast.makeText(getActivity(), getString(R.string.trail_message), Toast.LENGTH_LONG).show();	
		}
	}

	
    /**
     * Single listener shared by the divider button, both connect buttons and both protocol radio
     * buttons, dispatched by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.button_divider:
			{
				// The divider button's grandparent is the row view, whose tag getView set to the
				// row label; that label selects the screen to open.
				View parent=(View)v.getParent();
				String strFlag=(String) ((View)parent.getParent()).getTag();
				Logger.getLogger().d("strFlag:"+strFlag);
				if(strFlag.equals(GROUPOPERATE_DIVIDER))
				{
					((MainActivity) context).switchToStateList();
				}
				else if(strFlag.equals(ACCOUNT_INFO))
				{
					((MainActivity) context).switchToModifyAccount();
				}
				else if(strFlag.equals(DEVICE_INFO))
				{
					((MainActivity) context).switchToBindDevice();
				}
			}
				break;
			case R.id.firstbutton:
				connectRequest();
				break;
			case R.id.secondbutton:
				disconnectRequest();
				break;
			// The two radio buttons are kept exclusive by hand; "0" stored as TunnelProtocol
			// matches the iTunnelProtocol==0 case in getView that checks TCP and UDP.
			case R.id.checked_tcp_udp:
			{
				connect_operate.rbTCPOnly.setChecked(false);
				HashMap<String, Object> mapConfig=new HashMap<String, Object>();
				mapConfig.put("TunnelProtocol", "0");
				DataModel.getInstance().setConfig(mapConfig);
			}
				break;
			// Stores "1" for TCP only, which getView maps back by checking rbTCPOnly for any
			// non-zero iTunnelProtocol.
			case R.id.checked_tcp:
			{
				connect_operate.rbTCPAndUDP.setChecked(false);
				HashMap<String, Object> mapConfig=new HashMap<String, Object>();
				mapConfig.put("TunnelProtocol", "1");
				DataModel.getInstance().setConfig(mapConfig);
			}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds the seven row labels in display order, with two dividers heading the info group and
	 * the operate group.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_areamain, container, false);
		// Reset so that the first connectRequest after the view is built moves the UI into
		// CONNECTING.
		iReconnectCount=0;
		strReconnectErrFormat=getActivity().getString(R.string.connectfailed_retry);
		
		GROUPINFO_DIVIDER=getString(R.string.user_info);
		ACCOUNT_INFO=getString(R.string.account_info);
		DEVICE_INFO=getString(R.string.device_info);
		DEVICE_STATUS=getString(R.string.device_status);
		GROUPOPERATE_DIVIDER=getString(R.string.connect_area);
		CONNECT_STATE=getString(R.string.connect_state);
		CONNECT_OPERATE=getString(R.string.connect_operate);
		mListItems = new ArrayList<String>();
		mListItems.add(GROUPINFO_DIVIDER);
		mListItems.add(ACCOUNT_INFO);
		mListItems.add(DEVICE_INFO);
		mListItems.add(DEVICE_STATUS);
		mListItems.add(GROUPOPERATE_DIVIDER);
		mListItems.add(CONNECT_STATE);
		mListItems.add(CONNECT_OPERATE);

		mAdapter = new AreamainItemAdapter(getActivity(), mListItems);
		
		listView = (ListView) view.findViewById(R.id.areamainlist);
		listView.setAdapter(mAdapter);

		onlineStateArray = new SparseArray<String>();
		onlineStateArray.put(DataValueSet.ONLINE, getString(R.string.online));
		onlineStateArray.put(DataValueSet.OFFLINE, getString(R.string.offline));

		return view;
	}

	/**
	 * Numeric fields arrive as strings; a missing or non-numeric value makes Integer.valueOf throw
	 * NumberFormatException, and a non-zero ResultCode leaves DataModel untouched.
	 */
	public void changeNATState(Map<String, Object> responseMap)
	{
		System.out.println("changeNATState responseMap "+responseMap);
		int iRetcode=Integer.valueOf((String) responseMap.get("ResultCode"));
		if(iRetcode==0)
		{
			int iProtocolType=Integer.valueOf((String) responseMap.get("ProtocolType"));
			int iNATType=Integer.valueOf((String) responseMap.get("NATType"));
			DataModel.getInstance().setProtocolType(iProtocolType);
			DataModel.getInstance().setNATType(iNATType);
		}
	}

	/**
	 * Returns the level to show after a failed attempt. With auto reconnect on, a second failure
	 * with code 5 leaves iReconnectCount at 2 and iReconnectErr at 5 and returns CONNECTING.
	 * Otherwise it returns CONNECT_INIT, and handleResponeFailed runs only when the state is not
	 * already CONNECT_INIT.
	 */
	private int cheeckReconnect(int ierror)
	{
		int iRet;
		// with auto reconnect on (and not a trial account) the connect request is sent again after 3 seconds
		if(bAutoReconnectFlag&&!DataModel.getInstance().bIstTest)
		{
			iReconnectCount++;
			iReconnectErr=ierror;
			iRet=DataValueSet.IMAGE_LEVEL_CONNECTING;
			// Runs on the Timer's thread and resends the request with the DataModel values current
			// at that moment; Retry carries the counter raised by upRequestCout in
			// changeConnectState.
			retryTask = new TimerTask()
			{  
			    @Override  
			    public void run()
			    {
			    	Logger.getLogger().d("reconnect enter!");
					HashMap<String, Object> commitMap=new HashMap<String, Object>();
					commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_P2PConnectReq));
					String deviceId=DataModel.getInstance().strDeviceID;
					commitMap.put("DeviceID",deviceId);
					commitMap.put("RemoteState", DataModel.getInstance().strRemoteState);
					commitMap.put("Retry", Integer.toString(DataModel.getInstance().getRequestCout()));
					sendMessage(commitMap);
			    }  
			}; 
			// Cancelling the old timer first keeps at most one retry pending.
			if(retryTimer != null)
				retryTimer.cancel();
			retryTimer = new Timer(); 
			retryTimer.schedule(retryTask, 3000);
		}
		else
		{
			iRet=DataValueSet.IMAGE_LEVEL_CONNECT_INIT;
			if(DataValueSet.IMAGE_LEVEL_CONNECT_INIT!=DataModel.getInstance().iConnnectState)
				handleResponeFailed(ierror);
		}
		return iRet;
	}
	
	/**
	 * Maps a response to a level. A connect response with code 0 gives SUCCESS and clears the
	 * counters, a failed one goes to cheeckReconnect, and a state response during a disconnect
	 * gives CONNECT_INIT whatever its code.
	 */
	public void changeConnectState(Map<String, Object> responseMap)
	{
		System.out.println("changeConnectState responseMap "+responseMap);
		int msgid=Integer.valueOf((String) responseMap.get("MessageID"));
		int retcode=Integer.valueOf((String) responseMap.get("ResultCode"));
		int level;
		if(msgid==ConstValue.MSGID_P2PConnectRsp)
		{
			// The user asked to disconnect after this connect was sent, so its result is dropped
			// and the disconnect flow decides the state.
			if(currentOperationType==ConstValue.MSGID_P2PStateReq)
			{
				return;
			}
			if(retcode==0)
			{
				iReconnectCount=0;
				iReconnectErr=0;
				DataModel.getInstance().resetRequestCout();
				level=DataValueSet.IMAGE_LEVEL_CONNECT_SUCCESS;
				DataModel.getInstance().setConnectID((String) responseMap.get("ConnectID"));
				StatusMachine.setStatus(StatusMachine.CONNECTED);
			}
			else
			{
				// Raised before cheeckReconnect so a scheduled retry sends the new count.
				DataModel.getInstance().upRequestCout();
				level=cheeckReconnect(retcode);
			}
		}
		else
		{
			if(currentOperationType==ConstValue.MSGID_P2PStateReq)
			{
				level=DataValueSet.IMAGE_LEVEL_CONNECT_INIT;
				iReconnectErr=iReconnectCount=0;
			}
			else
				level=cheeckReconnect(retcode);
		}
		// Back at CONNECT_INIT, any app exit or user switch that has started is advanced to its
		// device-disconnected step and announced by broadcast.
		if(level==DataValueSet.IMAGE_LEVEL_CONNECT_INIT)
		{
			Logger.getLogger().d("AppExitStatus.getStatus() "+AppExitStatus.getStatus());
			if(AppExitStatus.getStatus().ordinal()>=AppExitStatus.APP_EXIT_START.ordinal())
			{
				AppExitStatus.setStatus(AppExitStatus.APP_EXIT_DEVICE_DISCONNECT_COMPLETELY);
				DataModel.getInstance().sendBroadcast(new Intent("com.braravel.ACTION_APP_EXIT"));
			}
			if(UserSwitchStatus.getStatus().ordinal()>=UserSwitchStatus.USER_SWITCH_START.ordinal())
			{
				UserSwitchStatus.setStatus(UserSwitchStatus.USER_SWITCH_DEVICE_DISCONNECT_COMPLETELY);
				DataModel.getInstance().sendBroadcast(new Intent("com.braravel.ACTION_USER_SWITCH"));
			}
		}
		DataModel.getInstance().updataConnectState(level);
		// Controls are refreshed only while a context is held.
		if(context!=null)
			setConnectButtonsStatusAndListviewStatus();				
	}

	/**
	 * Sets both buttons, both radio buttons and the area button from DataModel.iConnnectState,
	 * then writes the reconnect error line.
	 */
	void setConnectButtonsStatusAndListviewStatus()
	{
		int level=DataModel.getInstance().iConnnectState;
		Logger.getLogger().d("level "+level);
		switch (level)
		{
			case DataValueSet.IMAGE_LEVEL_CONNECT_SUCCESS:
				connect_operate.btFirst.setProgress(ConstValue.PROCESS_COMPLETE);
				connect_operate.btFirst.setEnabled(false);
				connect_operate.btsecond.setProgress(ConstValue.PROCESS_INIT);
				connect_operate.btsecond.setEnabled(true);	
				connect_operate.rbTCPAndUDP.setEnabled(false);	
				connect_operate.rbTCPOnly.setEnabled(false);
				btareaChange.setProgress(ConstValue.PROCESS_COMPLETE);
				btareaChange.setEnabled(false);				
				
				// trail:
				if(DataModel.getInstance().bIstTest)
				{
					// Runs off the UI thread; it marks the disconnect as current and sets
					// DISNECTING but does not refresh the controls, leaving that to
					// changeConnectState when the response comes back.
					trailTask = new TimerTask()
					{  
						@Override  
						public void run()
						{
							Logger.getLogger().d("trail account disconnect enter!");
							HashMap<String, Object> commitMap=new HashMap<String, Object>();
							commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_P2PStateReq));
							commitMap.put("Token",DataModel.getInstance().getToken());
							
							commitMap.put("ConnectID", DataModel.getInstance().getConnectID());
							
							sendMessage(commitMap);
							currentOperationType=ConstValue.MSGID_P2PStateReq;
							DataModel.getInstance().updataConnectState(DataValueSet.IMAGE_LEVEL_DISNECTING);
						}  
					}; 
					trailTimer = new Timer(); 
					// (30*60)*1000 = 1,800,000 ms, that is 30 minutes.
					trailTimer.schedule(trailTask, (30*60)*1000);
				}
				break;
			case DataValueSet.IMAGE_LEVEL_CONNECT_INIT:
				connect_operate.btFirst.setProgress(ConstValue.PROCESS_INIT);
				connect_operate.btFirst.setEnabled(true);
				connect_operate.btsecond.setProgress(ConstValue.PROCESS_COMPLETE);
				connect_operate.btsecond.setEnabled(false);
				connect_operate.rbTCPAndUDP.setEnabled(true);	
				connect_operate.rbTCPOnly.setEnabled(true);	
				
				// trail:
				{
					// When bIstTest is set the area button stays disabled even when idle, and the
					// 30-minute timer is stopped.
					if(DataModel.getInstance().bIstTest)
					{
						btareaChange.setProgress(ConstValue.PROCESS_COMPLETE);
						btareaChange.setEnabled(false);
						if(trailTimer != null) {
							trailTimer.cancel();
							trailTimer = null;
						}
						
						if(trailTask != null) {
							trailTask.cancel();
							trailTask = null;
						}
					}
					else
					{
						btareaChange.setProgress(ConstValue.PROCESS_INIT);
						btareaChange.setEnabled(true);
					}
				}
				break;
			case DataValueSet.IMAGE_LEVEL_CONNECTING:
				connect_operate.btFirst.setProgress(ConstValue.PROCESS_RUN);
				connect_operate.btFirst.setEnabled(false);
				connect_operate.btsecond.setProgress(ConstValue.PROCESS_INIT);
				connect_operate.btsecond.setEnabled(true);	
				connect_operate.rbTCPAndUDP.setEnabled(false);	
				connect_operate.rbTCPOnly.setEnabled(false);	
				btareaChange.setProgress(ConstValue.PROCESS_COMPLETE);
				btareaChange.setEnabled(false);				
				break;
			case DataValueSet.IMAGE_LEVEL_DISNECTING:
				connect_operate.btFirst.setProgress(ConstValue.PROCESS_INIT);
				connect_operate.btFirst.setEnabled(false);
				connect_operate.btsecond.setProgress(ConstValue.PROCESS_RUN);
				connect_operate.btsecond.setEnabled(false);
				connect_operate.rbTCPAndUDP.setEnabled(false);
				connect_operate.rbTCPOnly.setEnabled(false);	
				btareaChange.setProgress(ConstValue.PROCESS_COMPLETE);
				btareaChange.setEnabled(false);
				break;
		}
		// With iReconnectErr 7 and iReconnectCount 3, the status bar shows the format filled with
		// MainActivity's text for 7 and the number 3.
		if(iReconnectErr!=0)
		{
			
			String strReconnectErr=String.format(strReconnectErrFormat,((MainActivity) context).getErrnoString(iReconnectErr),iReconnectCount);
			connect_operate.state_bar.setText(strReconnectErr);
		}
		else
		{
			connect_operate.state_bar.setText("");
		}
	}

	/**
	 * Allows a connect only from CONNECT_INIT and only with a remote state chosen; an empty
	 * strRemoteState shows a toast and returns false.
	 */
	boolean isCanConnect()
	{
		boolean bRet=false;
		if(DataValueSet.IMAGE_LEVEL_CONNECT_INIT==DataModel.getInstance().iConnnectState)
		{
			if(DataModel.getInstance().strRemoteState.length()==0)
			{
				Toast.makeText(getActivity(), getString(R.string.no_state_select), Toast.LENGTH_LONG).show();
			}
			else
			{
				bRet=true;
			}
		}
		return bRet;
	}
	
	void connectRequest()
	{
		if(isCanConnect())
		{
			Logger.getLogger().d("connectRequest enter !");
			HashMap<String, Object> commitMap=new HashMap<String, Object>();
			commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_P2PConnectReq));
			String deviceId=DataModel.getInstance().strDeviceID;
			commitMap.put("DeviceID",deviceId);
			commitMap.put("RemoteState", DataModel.getInstance().strRemoteState);
			commitMap.put("Retry", Integer.toString(DataModel.getInstance().getRequestCout()));
			sendMessage(commitMap);
			// Read after the request is sent; the value governs retries after this request fails.
			bAutoReconnectFlag=PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("connect_autoconnect", false);
	
			// 更新connected状态
			if(context!=null)
			{
				// With a non-zero retry count, the request goes out without touching
				// currentOperationType, the state or the buttons.
				if(iReconnectCount==0)
				{
					currentOperationType=ConstValue.MSGID_P2PConnectReq;
					DataModel.getInstance().updataConnectState(DataValueSet.IMAGE_LEVEL_CONNECTING);
					StatusMachine.setStatus(StatusMachine.CONNECTING);
					setConnectButtonsStatusAndListviewStatus();				
				}
			}
			Logger.getLogger().d("connectRequest exit !");
		}	
	}
	
	/**
	 * A disconnect is offered while connecting or connected, so a pending retry can be stopped as
	 * well as an open link.
	 */
	boolean isCanDisconnect()
	{
		return DataModel.getInstance().iConnnectState==DataValueSet.IMAGE_LEVEL_CONNECTING||DataModel.getInstance().iConnnectState==DataValueSet.IMAGE_LEVEL_CONNECT_SUCCESS;
	}

	public void disconnectRequest()
	{
		if(isCanDisconnect())
		{
			// The pending retry is cancelled before the state request so that no connect is resent
			// after the disconnect.
			if(retryTimer != null) {
				retryTimer.cancel();
				retryTimer = null;
			}
			
			if(retryTask != null) {
				retryTask.cancel();
				retryTask = null;
			}
			
			HashMap<String, Object> commitMap=new HashMap<String, Object>();
			commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_P2PStateReq));
			commitMap.put("Token",DataModel.getInstance().getToken());
			commitMap.put("ConnectID", DataModel.getInstance().getConnectID());
			sendMessage(commitMap);
			currentOperationType=ConstValue.MSGID_P2PStateReq;
			DataModel.getInstance().updataConnectState(DataValueSet.IMAGE_LEVEL_DISNECTING);
			setConnectButtonsStatusAndListviewStatus();				
		}		
	}
	
	/**
	 * Builds one row view per label, choosing a divider, a connect-operate or an icon-preference
	 * layout, and binds data to the fragment's holder fields each time.
	 */
	class AreamainItemAdapter extends BaseAdapter
	{	
		private Context context;
		private List<String> listItems;
		private LayoutInflater listContainer;

		public AreamainItemAdapter(Context context, List<String> listItems) 
		{
			super();
			this.context = context;
			listContainer = LayoutInflater.from(this.context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() 
		{
			return listItems.size();
		}

		/**
		 * Rows are identified by position and label only, so getItem returns null and getItemId
		 * returns 0.
		 */
		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View listItemView = convertView;
			
			Logger.getLogger().d("listItems pos("+position+") is "+listItems.get(position));

			// Row view holders such as connect_operate and btareaChange are assigned only when a
			// row is inflated. Later calls reuse those fields, so only a view made for this same
			// row is reused.
			if (listItemView == null || !listItems.get(position).equals(listItemView.getTag())) 
			{
				// Both divider labels use the divider layout; only the operate divider keeps its
				// button and wires it to onClickListener.
				if(listItems.get(position).equalsIgnoreCase(GROUPINFO_DIVIDER)||listItems.get(position).equalsIgnoreCase(GROUPOPERATE_DIVIDER))
				{
					listItemView=listContainer.inflate(R.layout.area_divider, null);
					TextView tempView=(TextView) listItemView.findViewById(R.id.textview_divider);
					tempView.setText(listItems.get(position));
					
					ActionProcessButton tempButton=(ActionProcessButton) listItemView.findViewById(R.id.button_divider);
					if(listItems.get(position).equalsIgnoreCase(GROUPINFO_DIVIDER))
					{
						tempButton.setVisibility(View.GONE);
					}
					else if(listItems.get(position).equalsIgnoreCase(GROUPOPERATE_DIVIDER))
					{
						btareaChange=tempButton;
						btareaChange.setOnClickListener(onClickListener);
					}
				}
				else if(listItems.get(position).equalsIgnoreCase(CONNECT_OPERATE))
				{
					connect_operate=new DoubleProcessButton();
					listItemView=listContainer.inflate(R.layout.doubleprocessbutton, null);
				}
				else
				{
					IcoButtonpPreference tempItemView=new IcoButtonpPreference();
					listItemView=listContainer.inflate(R.layout.icobutton_preferen, null);
					tempItemView.imageView=(ImageView) listItemView.findViewById(R.id.preferenico);
					tempItemView.titleView=(TextView) listItemView.findViewById(R.id.preferentitle);
					tempItemView.textView=(TextView) listItemView.findViewById(R.id.preferenname);
					if(listItems.get(position).equalsIgnoreCase(ACCOUNT_INFO))
					{
						account_info=tempItemView;
					}
					else if(listItems.get(position).equalsIgnoreCase(DEVICE_INFO))
					{
						device_info=tempItemView;
					}
					else if(listItems.get(position).equalsIgnoreCase(CONNECT_STATE))
					{
						connect_area=tempItemView;
					}
					else if(listItems.get(position).equalsIgnoreCase(DEVICE_STATUS))
					{
						device_status=tempItemView;
					}
				}
				// The label tag is read both by the reuse check above and by onClick to decide
				// which screen to open.
				listItemView.setTag(listItems.get(position));
			} 
			else
			{
				String strTag=(String) convertView.getTag();
				Logger.getLogger().d("listItemView is "+strTag);
			}

			if(listItems.get(position).equalsIgnoreCase(GROUPINFO_DIVIDER)||listItems.get(position).equalsIgnoreCase(GROUPOPERATE_DIVIDER))
			{
				// dividers need no update
			}
			else if(listItems.get(position).equalsIgnoreCase(CONNECT_OPERATE))
			{
				// Re-bound on every call so the holder always points at the view being returned.
				connect_operate.btFirst=(ActionProcessButton) listItemView.findViewById(R.id.firstbutton);
				connect_operate.btsecond=(ActionProcessButton) listItemView.findViewById(R.id.secondbutton);
				connect_operate.state_bar=(TextView) listItemView.findViewById(R.id.state_bar);
				connect_operate.rbTCPAndUDP=(RadioButton) listItemView.findViewById(R.id.checked_tcp_udp);
				connect_operate.rbTCPOnly=(RadioButton) listItemView.findViewById(R.id.checked_tcp);

				connect_operate.setOnButtonClickListener(listItems.get(position),onClickListener);
				if(DataModel.getInstance().iTunnelProtocol==0)
				{
					connect_operate.rbTCPAndUDP.setChecked(true);
					connect_operate.rbTCPOnly.setChecked(false);
				}
				else
				{
					connect_operate.rbTCPAndUDP.setChecked(false);
					connect_operate.rbTCPOnly.setChecked(true);
				}
				// Called here so the buttons reflect the current state as soon as the row is
				// drawn.
				setConnectButtonsStatusAndListviewStatus();				
			}
			else if(listItems.get(position).equalsIgnoreCase(ACCOUNT_INFO))
			{
				account_info.titleView.setText(getString(R.string.username)+":");
				account_info.textView.setText(DataModel.getInstance().getUserName());
				account_info.imageView.setVisibility(View.GONE);
			}
			else if(listItems.get(position).equalsIgnoreCase(DEVICE_INFO))
			{
				device_info.titleView.setText(getString(R.string.device_id));
				device_info.imageView.setVisibility(View.GONE);
				// 加掩码
				String strDeviceid=DataModel.getInstance().strDeviceID;
				// With at least 9 characters, characters 3 to 8 become six asterisks, for example
				// "ABCDEFGHIJK" becomes "ABC******JK"; a shorter ID is shown as it is. replace
				// changes every occurrence of that substring.
				if (strDeviceid.length() >= 9)
					strDeviceid = strDeviceid.replace(strDeviceid.substring(3, 9), "******");  				
				device_info.textView.setText(strDeviceid);
			}
			else if(listItems.get(position).equalsIgnoreCase(CONNECT_STATE))
			{
				connect_area.titleView.setVisibility(View.GONE);
				
				// The remote state's name and icon come from DataModel.getStateinfo, and the
				// result is dereferenced directly.
				DataModel.StateInfo tempInfo=DataModel.getInstance().getStateinfo(DataModel.getInstance().strRemoteState);
				connect_area.textView.setText(tempInfo.strName);
				connect_area.imageView.setImageResource(tempInfo.iResourceICO);
			}
			else if(listItems.get(position).equalsIgnoreCase(DEVICE_STATUS))
			{
				device_status.titleView.setText(getString(R.string.device_status)+":");
				int tempOnlineState=DataModel.getInstance().iOnlineState;
				String strOnlineState=onlineStateArray.get(tempOnlineState);
				ForegroundColorSpan redSpan;
				// ARGB colors: 0xff0000ff is opaque blue for online, and 0xffff0000 is opaque red
				// for any other state.
				if(tempOnlineState==DataValueSet.ONLINE)
					redSpan= new ForegroundColorSpan(0xff0000ff);
				else
					redSpan= new ForegroundColorSpan(0xffff0000);
				SpannableStringBuilder builder = new SpannableStringBuilder(strOnlineState); 
				builder.setSpan(redSpan, 0, strOnlineState.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				device_status.textView.setText(builder);
				device_status.imageView.setVisibility(View.GONE);
			}
			listItemView.setFocusable(false);
			return listItemView;
		}
		
	}

	
	/**
	 * getValidDate is in seconds, so it is multiplied by 1000 for Date; a value of 86400 becomes
	 * 86,400,000 ms, which is 1970-01-02 in UTC, formatted in the default time zone.
	 */
	String getValidDateString()
	{
        long   validDate=DataModel.getInstance().getValidDate();
        Date   date=new Date(validDate*1000);
        SimpleDateFormat   dateFormat=new   SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        return getString(R.string.valid_date)+dateFormat.format(date);	    
	}

	void updateValidDate()
	{
		if(getActivity()!=null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
				}
			});
		}
	}
	
	/**
	 * The base class handles the intent first; each action is then matched by its exact string.
	 */
	@Override
	void handleBroadcastMessage(Intent intent)
	{
		super.handleBroadcastMessage(intent);
		switch (intent.getAction())
		{
		case "com.braravel.STATE_INFO_CHANGE":
			// notifyDataSetChanged re-runs getView, which re-binds the holders before the buttons
			// are refreshed from the connection state.
			mAdapter.notifyDataSetChanged();
			setConnectButtonsStatusAndListviewStatus();
			break;
		case "com.braravel.NATSTATE":
			// The response map arrives wrapped in a MapSerializable under the "responseMap" extra.
			MapSerializable statemapSerializable=(MapSerializable) intent.getSerializableExtra("responseMap");
			Map<String, Object> statemap=statemapSerializable.getMap();
			changeNATState(statemap);
			break;			
		case "com.braravel.USERINFO":
			mAdapter.notifyDataSetChanged();
			setConnectButtonsStatusAndListviewStatus();
			break;			
		case "com.braravel.ACTION_RENEW":
			updateValidDate();
			break;
		case "com.koolvpn.data.NEED_DISCONNECT_DEVICE":
			// Does nothing unless the state is CONNECTING or CONNECT_SUCCESS, because of
			// isCanDisconnect.
			disconnectRequest();
			break;
		default:
			break;
		}
	}
	
	/**
	 * View holder for an icon, title and text row, filled by the adapter and kept in the
	 * fragment's account, device, status and area fields.
	 */
	public class IcoButtonpPreference
	{
		public TextView titleView;
		public ImageView imageView;
	    public TextView textView;
	    public String strFlag;
	}
	
}
