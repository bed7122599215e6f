/*
 * A bound Android service that relays map-carrying messages between one client Messenger and the
 * singleton P2pchannalManager, and binds KSVPNService only when needed. Client requests come in
 * through mMessenger to HandleServMsg. An init message stores msg.replyTo in mRMessager, and
 * replies and relayed events later go there. A P2P connect request waits in cachedMsg until the
 * VPN binding completes; onServiceConnected then gives the VPN service HandleVPNMsg and sends that
 * request. HandleClientMsg can drop the VPN binding and release the wake lock before it relays a
 * result, and unbinding the client ends the whole process.
 */
package com.braravel.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.braravel.R;
import com.braravel.until.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Proxyservice extends Service { 
	/**
	 * Set from the init message's replyTo; HandleClientMsg and HandleVPNMsg skip relaying while it
	 * is null.
	 */
	Messenger	  mRMessager;
	Messenger mSMessage;
	/**
	 * Holds a P2P connect request from the moment bindService is called until onServiceConnected
	 * sends it, then goes back to null.
	 */
	HashMap<String, Object> cachedMsg;
	private P2pchannalManager m_p2pManger=null;
	 KSVPNService m_VpnService=null;

	/**
	 * Delegates to the bound VPN service and returns its result; with no VPN service bound it does
	 * nothing and returns 0.
	 */
	int operatorTun(int iFlag, String strip, String strDNS, String listFd)
	{
		int iRet = 0;
		if (m_VpnService != null)
		{
			iRet = m_VpnService.operatorTun(iFlag, strip, strDNS, listFd);
		}
		return iRet;
	}	
	public HandleVPNMsg mHandleVPNMsg;
 	private ServiceConnection mServiceConn=new ServiceConnection() {

		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.getLogger().d("onServiceDisconnected");
			mwl.release();
			m_VpnService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.getLogger().d("onServiceConnected");
			// The wake lock stays held while the VPN service is connected and is released where it
			// is unbound, or in onServiceDisconnected when it is lost.
			mwl.acquire();
			m_VpnService = ((KSVPNService.OperatorBinder)service).getService();
			
			// m_VpnService is already set here, so HandleVPNMsg forwards anything the VPN service
			// posts from now on. HandleVPNMsg drops messages while m_VpnService is null.
			m_VpnService.setPorcessHandle(mHandleVPNMsg);	
			// Sends the connect request that HandleServMsg parked while the binding was pending,
			// then clears it.
			m_p2pManger.sendMessage(cachedMsg);
			cachedMsg = null;
			System.out.println("after m_p2pManger.sendMessage(cachedMsg)");

		}
	};

 
	Thread  mThread;
	HandleServMsg mHandleServMsg;

  	public HandleClientMsg mHandleCLientMsg;

	PowerManager.WakeLock mwl;
	/**
	 * Returns the localized text for an error code, or the generic unknown-error text.
	 */
	public String getErrnoString(int ret) {
		String name = getPackageName();
		// Looks up a string resource by name at runtime, e.g. ret 12 looks for error_12;
		// getIdentifier returns 0 when no resource of that name exists, which selects the generic
		// text.
		int resId = getResources().getIdentifier("error_"+ret, "string", name);
		if(resId==0){
			return this.getString(R.string.error_unknow);
		}else {
			return this.getString(resId);
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();

		mHandleServMsg = new HandleServMsg();
		// Clients that bind get this Messenger, so each client request is handled by HandleServMsg
		// on the looper of the thread that ran onCreate, the main thread.
		mMessenger = new Messenger(mHandleServMsg);
		
		m_p2pManger=P2pchannalManager.getInstance();
		m_p2pManger.setPorcessHandle(this);
		
		mHandleCLientMsg = new HandleClientMsg();
 		mHandleVPNMsg = new HandleVPNMsg();
 		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while held; it is acquired only in
		// onServiceConnected, so it is held only while the VPN service is bound.
		mwl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PASS WORLD");	
	}
	Messenger mMessenger;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		// A client unbind tears down the VPN binding and the manager and ends the process.
		exitService();
		return true;
	}
	void exitService(){
		Logger.getLogger().d("exitService enter!");
		if(m_VpnService!=null){
			unbindService(mServiceConn);
			m_VpnService=null;
		}
	
    	if(m_p2pManger!=null){
        	m_p2pManger.Destroy();
        	m_p2pManger=null;
    	}
    	// Ends the whole process, including every other component running in it.
    	System.exit(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Checks result messages before relaying them to the client unchanged. A P2P state response, a
	 * P2P connect response with a nonzero ResultCode, or a notify whose MessageID is 0 unbinds the
	 * VPN service and releases the wake lock.
	 */
	@SuppressLint("NewApi")
	class HandleClientMsg extends Handler{
		@Override
		public void handleMessage(Message msg) {
			String szResult = new String();
			if(ConstValue.QUEUE_MESSAGE_NetMessage==msg.what){
				MapSerializable tmpMap = (MapSerializable)msg.getData().get("map");
				// MessageID can be stored as any type; its toString is parsed, so a non-numeric
				// value throws NumberFormatException.
				int iType = Integer.valueOf(tmpMap.getMap().get("MessageID").toString());
				if (ConstValue.MSGID_UserLoginRsp == iType){
					int iRet = Integer.valueOf(tmpMap.getMap().get("ResultCode").toString());
					if (0 == iRet){						
					}else {
						szResult =getErrnoString(iRet);
					}
						
				}else if (ConstValue.MSGID_P2PStateRsp == iType){//退出登林确认
					
					szResult = getString(R.string.disconnect_device_success);
					//清空
	 			
					if (m_VpnService != null)
					{
						// A manual unbindService does not lead to onServiceDisconnected, so the
						// wake lock is released and m_VpnService cleared here.
						unbindService(mServiceConn);
						mwl.release();
						m_VpnService = null;
 					}
 				}else if (ConstValue.MSGID_P2PConnectRsp == iType){					
					//登陆对device的应答				 
					int iRet = Integer.valueOf(tmpMap.getMap().get("ResultCode").toString());
					if (0 != iRet && m_VpnService!=null){
			 			unbindService(mServiceConn);
						mwl.release();
						m_VpnService = null;
					} 
				}				
				
			}else if (ConstValue.QUEUE_MESSAGE_Notify == msg.what){
				MapSerializable tmpMap = (MapSerializable)msg.getData().get("map");
				int iType = Integer.valueOf(tmpMap.getMap().get("MessageID").toString());
				if (0 == iType){
					szResult = getString(R.string.disconnect_device_success);

				if (m_VpnService != null)
				{
 					unbindService(mServiceConn);
					mwl.release();
					m_VpnService = null;
				}
				
					
				}
			}
										
			// The incoming msg is forwarded as received, whichever branch ran above.
			if(mRMessager!=null){
				try {
					mRMessager.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}	
	}
	  
	/**
	 * Dispatches client requests by msg.what: net messages go to the manager, Init records the
	 * reply channel and initialises the manager, config messages update or read the manager's
	 * config, and Operation is answered at once.
	 */
	class  HandleServMsg extends Handler{

		@Override
		public void handleMessage(Message msg) {
 			Logger.getLogger().d("HandleServMsg msg "+msg);
			if (ConstValue.QUEUE_MESSAGE_NetMessage == msg.what){
 		 	  	if(m_p2pManger!=null){
 		 	  		System.out.println("before m_p2pManger.sendMessage(tmpMap.getMap())");

 		 			MapSerializable tmpMap = (MapSerializable)msg.getData().get("map");
 		 			int iType = Integer.valueOf(tmpMap.getMap().get("MessageID").toString());
 		 			if (ConstValue.MSGID_P2PConnectReq == iType){
 		 				// keep the request until the VPN service is connected
 		 				cachedMsg = (HashMap<String, Object>)tmpMap.getMap();
 		 				if (m_VpnService != null) {
 		 					// Already bound: no onServiceConnected follows, so it goes out now.
 		 					m_p2pManger.sendMessage(cachedMsg);
 		 					cachedMsg = null;
 		 				} else {
 		 					Intent intent = new Intent(Proxyservice.this, KSVPNService.class);
 		 					// BIND_AUTO_CREATE creates KSVPNService if needed; the binding
 		 					// completes asynchronously in onServiceConnected, which sends
 		 					// cachedMsg.
 		 					boolean isBindSucessed = bindService(intent, mServiceConn, BIND_AUTO_CREATE);
 		 					Logger.getLogger().d("isBindSucessed "+isBindSucessed+";mServiceConn "+mServiceConn);
 		 				}
 		 			}else{ 			
 		 				// Other net messages go straight to the manager, with no VPN binding
 		 				// involved.
 		 				m_p2pManger.sendMessage(tmpMap.getMap()); 	
 		 				System.out.println("after m_p2pManger.sendMessage(tmpMap.getMap())");
 		 			} 
 			}
		
			}else if(msg.what == ConstValue.QUEUE_MESSAGE_Init){  
				Logger.getLogger().d("m_p2pManger.init retcode:");


			
				 // replyTo becomes the target of all later replies and relays, so Init has to
				 // arrive before requests that expect an answer.
				 mRMessager=msg.replyTo;
				 int  tempret=m_p2pManger.init(null);
				
				 Logger.getLogger().d("m_p2pManger.init retcode:"+tempret);
			}else if(ConstValue.QUEUE_MESSAGE_UpudataConfig == msg.what ){
				MapSerializable tmpMap = (MapSerializable)msg.getData().get("map");
				m_p2pManger.updataConfig(tmpMap.getMap());
			}
			else if(ConstValue.QUEUE_MESSAGE_GetConfig == msg.what ){
				
				MapSerializable tmpMap = (MapSerializable) msg.getData().get("map");
				
				List<String> tempList = (List<String>) tmpMap.getMap().get("Config_NameList");
				
				// Config_NameList selects the entries to read; the result map returns to the
				// client in a QUEUE_MESSAGE_RetConfig message under the same "map" key.
				Map<String,Object> retMap=m_p2pManger.getConfig(tempList);
					
				Message retmsg=new Message();
				 retmsg.what=ConstValue.QUEUE_MESSAGE_RetConfig;
				 
				 Bundle tempBundle = new Bundle();
				 MapSerializable tempMapSerializable = new MapSerializable();
				 tempMapSerializable.setMap(retMap);
				 tempBundle.putSerializable("map", tempMapSerializable);
				 retmsg.setData(tempBundle);
				 if(mRMessager!=null){
					 try {
						mRMessager.send(retmsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				 }
				
			}else if (ConstValue.QUEUE_MESSAGE_Operation == msg.what){

				
				MapSerializable tempMapSerializable2 = (MapSerializable) msg.getData().get("map");
				
				HashMap<String, Object> tempMap = (HashMap<String, Object>) tempMapSerializable2.getMap();
				
				String operation = (String) tempMap.get("OperateType");
				  Logger.getLogger().d("operation = "+operation);
 		 		
				// The reply keeps the request's what and carries a map that holds only
				// OperateType; no operation is performed here.
				Message tmpMessage = new Message();
				
				HashMap<String, Object> responseMap = new HashMap<String, Object>();
				Bundle responseBundle=new Bundle();
				tmpMessage.what = msg.what;
				responseMap.put("OperateType", operation);
				MapSerializable responseMapSerializable = new MapSerializable();
				responseMapSerializable.setMap(responseMap);
				responseBundle.putSerializable("map", responseMapSerializable);
				tmpMessage.setData(responseBundle);
				try {
					mRMessager.send(tmpMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	class HandleVPNMsg extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages posted by the VPN service are relayed only while the binding is live and a
			// client reply channel is set.
			if (m_VpnService != null){
				if(mRMessager!=null){
					try {
						mRMessager.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}
}
