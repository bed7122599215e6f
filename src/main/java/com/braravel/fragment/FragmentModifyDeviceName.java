/*
 * Lets the user rename one of their devices. The device ID spinner and the name field are filled
 * from DataCommonFunc.getDevicesList. Selecting an ID puts that device's current name in the edit
 * box. A commit from the button or the enter key checks the name length and confirms the device is
 * still listed, then sends a ModifyDeviceInfoReq message map. The button stays disabled and in its
 * running state until one of the response handlers restores it.
 */
package com.braravel.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.R;
import com.braravel.data.DataCommonFunc;
import com.braravel.service.ConstValue;
import com.braravel.until.CheckValidity;
import com.braravel.until.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentModifyDeviceName extends BaseFragmentWithResponse implements View.OnClickListener{

	private EditText editDeviceName;
	private Spinner deviceSpinner;
	private ArrayAdapter<String> adapter;
	/**
	 * adapterData and nameList are parallel lists: index i holds the ID and the name of the same
	 * device, so a spinner position also indexes nameList.
	 */
	private List<Map<String,Object>> deviceItems;
	private List<String> adapterData;
	private List<String> nameList;
	private ActionProcessButton bn;
	public FragmentModifyDeviceName(Context context) {
		super(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment__modify_device_name,container,false);
		bn = (ActionProcessButton)v.findViewById(R.id.commit_device_info);
		bn.setOnClickListener(this);
		editDeviceName = (EditText)v.findViewById(R.id.device_name_device_info);
		deviceSpinner = (Spinner) v.findViewById(R.id.device_id_device_info);
		// Must run before the adapter is built, because the adapter is created on the adapterData
		// list filled here.
		refreshAdapterData();	
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.myspinner,
				adapterData);
		deviceSpinner.setAdapter(adapter);
		deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{	
				//编辑框内容马上变	
				Logger.getLogger().d("position " + position + ", id:" + adapter.getItem(position).toString());
				// Works because nameList is in the same order as the IDs shown in the spinner.
				editDeviceName.setText(nameList.get(position));
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				Toast.makeText(getActivity()," onNothingSelected !",Toast.LENGTH_LONG).show();
			}	
		});
		editDeviceName.setOnEditorActionListener(onEditorActionListener);
		return v;
	}
	/**
	 * Each call creates new list objects, so the adapter built in onCreateView does not see them;
	 * isThisDeviceCanModify copies the fresh IDs into it with clear and addAll.
	 */
	void refreshAdapterData() {
		deviceItems = DataCommonFunc.getDevicesList();
		adapterData = new ArrayList<String>();
		nameList = new ArrayList<String>();
		for (int i = 0; i < deviceItems.size(); i++) {
			Map<String, Object> tempMap = deviceItems.get(i);
			String name = (String) tempMap.get("DeviceName");
			String id = (String) tempMap.get("DeviceID");
			adapterData.add(id);
			nameList.add(name);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Each time the fragment starts, the button is reset to its idle progress state.
		bn.setProgress(ConstValue.PROCESS_INIT);
	}
	@Override
	public boolean enterKeyDown(){
		super.enterKeyDown();
		// Short-circuits so that no second request is built while one is outstanding, since the
		// button is disabled then; returns whether a request was sent.
		return bn.isEnabled() && modifyDeviceName();
	}	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit_device_info: {
			modifyDeviceName();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Returns true only when a message was sent. It returns false for a bad name length, an empty
	 * spinner selection or a device that is no longer listed.
	 */
	boolean modifyDeviceName() {
		boolean success = false;
		if (CheckValidity.isDeviceNameLengthValid(context, editDeviceName.getText().toString())) {
			HashMap<String, Object> commitMap = new HashMap<String, Object>();
			// The message ID is sent as a decimal string, not as an Integer.
			commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_ModifyDeviceInfoReq));
			if(null == deviceSpinner.getSelectedItem()){
				Logger.getLogger().d("null == deviceSpinner.getSelectedItem()");
				return false;
			}
			String deviceId = deviceSpinner.getSelectedItem().toString();
			if(!isThisDeviceCanModify(deviceId)){
				return false;
			}
			Logger.getLogger().d("deviceId : " + deviceId);
			commitMap.put("DeviceID",deviceId);	
			commitMap.put("DeviceName",
					editDeviceName.getText().toString());
			sendMessage(commitMap);
			bn.setProgress(ConstValue.PROCESS_RUN);
			// Stays disabled until handleResponeSuccess or handleResponeFailed enables it again.
			bn.setEnabled(false);
			success = true;
		}
		return success;
	}
	
	boolean isThisDeviceCanModify(String id){
		Map<String,Object> tempmap = DataCommonFunc.getOneDevice(id);
		// A null lookup means the device is gone from the current list, so the user is told and
		// the spinner is reloaded without the stale entry.
		if(tempmap == null){
			Toast.makeText(getActivity(),
					getString(R.string.this_device_has_be_unbinded),
					Toast.LENGTH_LONG).show();
			refreshAdapterData();	
			adapter.clear();
			adapter.addAll(adapterData);
			adapter.notifyDataSetChanged();	
			return false;
		}
		return true;
	}

	@Override
	public void handleResponeSuccess(Map<String, Object> map) {
		super.handleResponeSuccess(map);
		Logger.getLogger().d("getActivity(): " + getActivity());
		// The toast is shown only while attached to an activity, but the button is restored either
		// way.
		if(getActivity() != null){
			Toast.makeText(context,
					context.getString(R.string.modify_device_info_success),
					Toast.LENGTH_LONG).show();
		}
		bn.setEnabled(true);
		bn.setProgress(ConstValue.PROCESS_INIT);
	}

	@Override
	public void handleResponeFailed(int errno) {
		super.handleResponeFailed(errno);
		if(getActivity() != null){
			Toast.makeText(context,
					context.getString(R.string.modify_device_info_failed),
					Toast.LENGTH_LONG).show();
		}
		bn.setEnabled(true);
		bn.setProgress(ConstValue.PROCESS_INIT);
	}
}
