/*
 * Collects a device ID, checks its format and sends a bind request, keeping the commit button
 * disabled with a running progress state until the server answers. On success it shows a toast,
 * sends a client poll and returns to the menu; on failure it only re-enables the button. The enter
 * key and the button share the same path.
 */
package com.braravel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.MainActivity;
import com.braravel.R;
import com.braravel.custom.AutoCompleteEditView;
import com.braravel.service.ConstValue;
import com.braravel.until.Logger;

import java.util.HashMap;
import java.util.Map;

public class FragmentBindDevice extends BaseFragmentWithResponse implements View.OnClickListener {

    private AutoCompleteEditView editDeviceID;
    private ActionProcessButton bn;
    public FragmentBindDevice(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bind_device, container, false);

        editDeviceID = (AutoCompleteEditView) view.findViewById(R.id.device_id_bind);
        // The pattern accepts 1 to 36 letters, digits or underscores.
        editDeviceID.setAdapterString("^[a-zA-Z0-9_]{1,36}$", getString(R.string.device_ID_placeHolder), null, getString(R.string.device_ID_placeHolder));

        bn = (ActionProcessButton) view.findViewById(R.id.commit_bind);
        bn.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean enterKeyDown(){
        Logger.getLogger().d("enterKeyDown " + String.valueOf(this.getClass()));
        return  bindDevice();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit_bind:
                bindDevice();
                break;
            default:
                break;
        }
    }

    boolean bindDevice() {
        boolean ret = true;
        if (editDeviceID.isCheckOK()) {
            HashMap<String,Object> map = new HashMap<String,Object>();
            map.put("MessageID", Integer.toString(ConstValue.MSGID_UserBindDeviceReq));
            map.put("DeviceID", editDeviceID.getText().toString());
            sendMessage(map);
            // The button stays disabled so no second bind request goes out until one of the
            // response handlers re-enables it.
            bn.setProgress(ConstValue.PROCESS_RUN);
            bn.setEnabled(false);
        }
        else {
            ret = false;
            Toast.makeText(context, getString(R.string.format_error), Toast.LENGTH_LONG).show();
        }

        return ret;
    }

    @Override
    public void handleResponeSuccess(Map<String,Object> map){
        super.handleResponeSuccess(map);
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.bind_device_success), Toast.LENGTH_LONG).show();
        }
        bn.setEnabled(true);
        bn.setProgress(ConstValue.PROCESS_INIT);

        // A client-type poll is sent right after the bind succeeds, before the menu is shown
        // again.
        HashMap<String,Object> sendmap = new HashMap<String,Object>();
        sendmap.put("MessageID", Integer.toString(ConstValue.MSGID_Polling_Req));
        sendmap.put("QueryType", Integer.toString(ConstValue.MSG_QUERYTYPE_CLIENT));
        sendMessage(sendmap);

        // getActivity is checked because the response can arrive after the fragment has been
        // detached, when it returns null.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).backMenu();
        }
    }

    @Override
    public void handleResponeFailed(int errno) {
        super.handleResponeFailed(errno);
        bn.setEnabled(true);
        bn.setProgress(ConstValue.PROCESS_INIT);
    }
}
