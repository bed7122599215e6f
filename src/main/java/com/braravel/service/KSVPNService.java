/*
 * Runs the Android VpnService that owns a single tun interface. operatorTun starts or stops that
 * interface and exempts sockets from the VPN, and bound clients reach the service through
 * OperatorBinder. The Handler given to setPorcessHandle is told when onUnbind closes an open
 * interface, and is then dropped.
 */
package com.braravel.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.braravel.until.Logger;

import java.util.HashMap;
import java.util.Map;

public class KSVPNService extends VpnService {


	private ParcelFileDescriptor  mInterface;
	private Handler mHandle = null;
	
	public class OperatorBinder extends Binder {
		public KSVPNService getService() {
			return KSVPNService.this;
		}
	}
	
	/**
	 * With iFlag 0, it establishes the interface and, only if that yields an fd above 0, protects
	 * each comma-separated fd in listFd; 1 closes the interface, 3 only protects, and other values
	 * do nothing. It returns the tun fd for a successful 0 and otherwise 0. A non-numeric entry,
	 * including the single empty entry produced by an empty listFd, throws NumberFormatException.
	 */
	int operatorTun(int iFlag,String strip,String strDNS,String listFd) {
		int iRet = 0;
		if(iFlag == 0) {
			iRet = startInterFace(strip,strDNS);
			if(iRet > 0) {
				String[] tmpList = listFd.split(",");
				for(int i =0;i < tmpList.length; i++){
					int fd = Integer.valueOf(tmpList[i]);
					Logger.getLogger().d("fd: " + fd);
				    protect(fd);
				}
			    return iRet;
			}
		}
		else if(1 == iFlag){
			stopInterFace();
		}
		else if(3 == iFlag) {
			
			String[] tmpList = listFd.split(",");
			for(int i =0;i < tmpList.length; i++){
				int fd = Integer.valueOf(tmpList[i]);
				Logger.getLogger().d("fd: " + fd);
			    protect(fd);
			}
		}
		return  iRet;
	}
	
    public void setPorcessHandle(Handler handle) {
        Logger.getLogger().d("handle: " + handle);
    	mHandle = handle;
	}
	
	public int  startInterFace(String strIp,String strDNS) {
		Logger.getLogger().d("startInterFace enter, mInterface " + mInterface);
		if(mInterface == null) {
			try {
				mInterface = new Builder().addAddress(strIp, 30)
						  .addRoute("0.0.0.0", 0)
			              .setSession("PASSWORLD")
						  .setMtu(1500)
						  .addDnsServer(strDNS)
						  .establish();
				Logger.getLogger().d("mInterface " + mInterface);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return  (mInterface != null)?mInterface.getFd():0;
	}
	
	public void stopInterFace() {
		Logger.getLogger().d("stopInterFace enter, mInterface " + mInterface);
		if (mInterface != null) {
			try {
				// mInterface is cleared only after close succeeds; if close throws, the old
				// descriptor stays set.
				mInterface.close();
				mInterface = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Logger.getLogger().d("stopInterFace exit, mInterface " + mInterface);
	}
    
	void  exitService() {
		// Posts the reset notice only when an interface was actually open.
		if (mInterface != null) {
			stopInterFace();
		    Logger.getLogger().d("mHandle: " + mHandle);
		    if(mHandle != null) {
			    Map<String, Object> message = new HashMap<String, Object>();
			    message.put(ConstValue.MSG_ID,String.valueOf(ConstValue.MSG_TYPE_NET_RESET));
				message.put(ConstValue.RETCODE, String.valueOf(ConstValue.UI_INER_EORROR_VPNSERVICE_ERR));
			    Message msg = new Message(); 
		        msg.what = ConstValue.QUEUE_MESSAGE_Notify; 
		        Bundle tempBundle = new Bundle();
		        MapSerializable tempMapSerializable = new MapSerializable();		
		        tempMapSerializable.setMap(message);
		        tempBundle.putSerializable("map", tempMapSerializable);
		        msg.setData(tempBundle);
		        mHandle.sendMessage(msg);
		    }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	
	@Override
	public void onDestroy() {
		Logger.getLogger().d("onDestroy enter!");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.getLogger().d("onBind enter:"+intent);
		return new OperatorBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.getLogger().d("onUnbind enter:"+intent);
        super.onUnbind(intent);
		exitService();
		mHandle = null;
		
		// Returning true makes the system call onRebind, rather than onBind, on a later bind.
		return true;
	}
	
}
