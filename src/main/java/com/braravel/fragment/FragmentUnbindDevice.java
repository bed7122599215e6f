/*
 * Lists bound device IDs from DataCommonFunc in a spinner and sends an unbind request for the
 * selected one. Before sending, isThisDeviceCanUnbinded reads the device again. A device no longer
 * present refreshes the spinner, and one not at the initial connect level is refused with a toast.
 * A successful unbind reply re-enables the button and sends a client polling request, while a
 * failure reply only re-enables the button.
 */
package com.braravel.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.R;
import com.braravel.data.DataCommonFunc;
import com.braravel.data.DataValueSet;
import com.braravel.service.ConstValue;
import com.braravel.until.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentUnbindDevice extends BaseFragmentWithResponse
implements
    View.OnClickListener{
	private ActionProcessButton bn;
    private Spinner deviceSpinner;	
    /**
     * Created once, on the first refresh; later refreshes reuse it, so the spinner stays bound to
     * the same adapter.
     */
    private ArrayAdapter<String> adapter = null;
    private List<Map<String,Object>> deviceItems;
    private List<String> adapterData;
    private Context context;
    
    public FragmentUnbindDevice(Context context) {
		super(context);
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unbind_device, container, false);
        bn = (ActionProcessButton)rootView.findViewById(R.id.commit_unbind);
        bn.setOnClickListener(this);

        deviceSpinner = (Spinner)rootView.findViewById(R.id.device_id_unbind);
        refreshAdapterData();
        deviceSpinner.setAdapter(adapter);
       
        return rootView;
    }

	/**
	 * Rebuilds the ID list in the order getDevicesList returns it. The first call creates the
	 * adapter with getActivity(); later calls replace its contents with clear and addAll.
	 */
	void refreshAdapterData()
	{
        deviceItems = DataCommonFunc.getDevicesList();
    	adapterData = new ArrayList<String>();
    	for(int i =0; i < deviceItems.size(); i++)
		{		
    		String  id = (String)deviceItems.get(i).get("DeviceID");
			adapterData.add(id);
		}
    	
		if (adapter == null) {
			adapter = new ArrayAdapter<String>(getActivity(),
					R.layout.myspinner, adapterData);		
		}else {
			adapter.clear();
			adapter.addAll(adapterData);
		}	   	
	}
    
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit_unbind:
			unbindDevice();
			break;
		default:
			break;
		}

	}

	/**
	 * Returns true only when a request was sent, and keeps the button disabled until a reply
	 * arrives.
	 */
	boolean unbindDevice()
	{
        Object selectedItem = deviceSpinner.getSelectedItem();
        //nothing to unbind when the device list is empty
        if (selectedItem == null) {
            return false;
        }
        String deviceId = selectedItem.toString();
        if (isThisDeviceCanUnbinded(deviceId)) {
            HashMap<String, Object> commitMap = new HashMap<String, Object>();
            commitMap.put("MessageID",Integer.toString(ConstValue.MSGID_UserUnBindDeviceReq));
            Logger.getLogger().d("deviceId : " + deviceId );
            commitMap.put("DeviceID", deviceId);
            sendMessage(commitMap);
            bn.setProgress(ConstValue.PROCESS_RUN);  
            bn.setEnabled(false);
            return true;
		}else {
			return false;
		}
	}
	
	@Override
	public boolean enterKeyDown()
	{
		super.enterKeyDown();
		return bn.isEnabled() && unbindDevice();
	}

	/**
	 * Returns false with a toast in both refusal cases. A missing device also triggers a spinner
	 * refresh so the stale ID disappears from the list.
	 */
	boolean isThisDeviceCanUnbinded(String id)
	{
		
		Map<String, Object> tempmap = DataCommonFunc.getOneDevice(id);
		if (tempmap == null) {//update page
			Toast.makeText(getActivity(), getString(R.string.this_device_has_be_unbinded), Toast.LENGTH_LONG).show();
	        refreshAdapterData();
	        adapter.notifyDataSetChanged();
	        return false;
		}
		// Only a device whose imageLevel equals the initial connect level may be unbound; the
		// value is unboxed from the map.
		if (DataValueSet.IMAGE_LEVEL_CONNECT_INIT != (int)tempmap.get("imageLevel")) {
			Toast.makeText(getActivity(), getString(R.string.can_not_unbind), Toast.LENGTH_LONG).show();
			return false;		
		}

	    return true;
	}
	
	public void handleResponeSuccess(Map<String, Object> responseMap) {
		super.handleResponeSuccess(responseMap);
		Logger.getLogger().d("getActivity(): "+ getActivity() );
    	// MessageID arrives as a string and is parsed here; only the unbind reply is acted on, and
    	// other messages pass through untouched.
    	int msgid = Integer.valueOf((String) responseMap.get("MessageID"));
    	Logger.getLogger().d("getActivity(): "+ getActivity()+ "msgid: "+ msgid );
		if (ConstValue.MSGID_UserUnBindDeviceRsp == msgid) {
			if (getActivity()!= null) {
				Toast.makeText(getActivity(), getString(R.string.unbind_device_success), Toast.LENGTH_LONG).show();
			}
	        bn.setEnabled(true);  
	        bn.setProgress(ConstValue.PROCESS_INIT);
			// Each successful unbind is followed by a polling request whose query type is client.
			HashMap<String, Object> sendmap = new HashMap<String, Object>();
			sendmap.put("MessageID", Integer.toString(ConstValue.MSGID_Polling_Req));
			sendmap.put("QueryType", Integer.toString(ConstValue.MSG_QUERYTYPE_CLIENT));
			sendMessage(sendmap);
		}		
	}
	
	@Override
	void handleBroadcastMessage(Intent intent) {
		super.handleBroadcastMessage(intent);
        Logger.getLogger().d("intent "+ intent);
 	}
	
	@Override
	public void handleResponeFailed(int errno){
		super.handleResponeFailed(errno);
		Logger.getLogger().d("getActivity(): "+ getActivity() );
        // Re-enabled and reset whatever the error, so the user can try again.
        bn.setEnabled(true);  
        bn.setProgress(ConstValue.PROCESS_INIT);
	}
	
    
}
