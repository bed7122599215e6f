/*
 * Wraps the native p2pchannal library as a singleton. Callers use its native methods to configure
 * and send, while notifyCallBack and recverMessage wrap incoming maps in a MapSerializable and
 * post them to Proxyservice's mHandleCLientMsg handler, with what set to QUEUE_MESSAGE_Notify or
 * QUEUE_MESSAGE_NetMessage. setPorcessHandle must be called first; until then both methods drop
 * the map, and operatorTun returns 0.
 */
package com.braravel.service;

import android.os.Bundle;
import android.os.Message;

import com.braravel.until.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P2pchannalManager {
    private    static P2pchannalManager helper=null;

    private  Proxyservice  mHandle;
    static {
		// Runs once, when the class is initialised and before any native method can be called;
		// Destroy does not unload the library.
		System.loadLibrary("p2pchannal");
	}

    public void setPorcessHandle(Proxyservice handle) {
    	mHandle = handle;
    }
    
    public     native int    init(Map<String,Object> Parm);
    
    public    native int    sendMessage(Map<String,Object> message);
    
    public    native int    updataConfig(Map<String,Object> message);
    
    public    native Map<String,Object>    getConfig(List<String> ListStrName);
    
    public    native int     release();
    
    /**
     * Releases the native side and then clears the handle and the singleton, so the next
     * getInstance builds a fresh instance.
     */
    public void  Destroy() {
    	release();
    	mHandle = null;
    	helper = null;
    }
    
    public      int  notifyCallBack(Object object) {
    	Map<String,Object> message =(Map<String,Object>)object;
    	if(mHandle != null) {
		    Message msg = new Message(); 
	        msg.what = ConstValue.QUEUE_MESSAGE_Notify; 
	        Bundle tempBundle = new Bundle();
	        MapSerializable tempMapSerializable = new MapSerializable();		
	        tempMapSerializable.setMap(message);
	        tempBundle.putSerializable("map", tempMapSerializable);
	        msg.setData(tempBundle);
	        mHandle.mHandleCLientMsg.sendMessage(msg);
        }
    	return 0;
    }
    
    public     int    operatorTun(int iFlag, String strip,String strDNS,String listFd) {
    	System.out.println("iFlag: " + iFlag+",ip:"+strip+",dns:"+strDNS+",listFd:"+listFd);
    	return mHandle!=null?mHandle.operatorTun(iFlag,strip,strDNS,listFd):0;
    }
	
    public      int  recverMessage(Object object) {
    	
    	@SuppressWarnings("unchecked")
		HashMap<String,Object> message = (HashMap<String,Object>)object;
    	Logger.getLogger().d("message: " + message);
    	if(mHandle != null) {
		    Message msg = new Message(); 
	        msg.what = ConstValue.QUEUE_MESSAGE_NetMessage; 
	        Bundle tempBundle = new Bundle();
	        MapSerializable tempMapSerializable = new MapSerializable();		
	        tempMapSerializable.setMap(message);
	        tempBundle.putSerializable("map", tempMapSerializable);
	        msg.setData(tempBundle);
	        mHandle.mHandleCLientMsg.sendMessage(msg);
        }
    	return 0;
    	
    }
    
	

	
	private P2pchannalManager() {		

	}
    public static P2pchannalManager getInstance() {
    	if (helper == null) {
    		helper = new P2pchannalManager();
    	}
    	return helper;
    }



}
