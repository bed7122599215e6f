/*
 * Lists the user's clients by name and ID, lets one be selected, and opens dialogs to rename or
 * delete it. The list is requested on start and on pull-to-refresh; each reply is copied into
 * datalist, which the SimpleAdapter reads, and clears checkedIndex, after which a short timer
 * restores the highlight on the row whose ID matches strLastID, or on the first row. The dialogs
 * read the selection when their button is pressed and send requests whose results return as
 * broadcasts that re-enable the buttons and, on success, reload the list.
 */
package com.braravel.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.R;
import com.braravel.custom.AutoCompleteEditView;
import com.braravel.custom.MyListView;
import com.braravel.service.ConstValue;
import com.braravel.service.MapSerializable;
import com.braravel.until.CheckValidity;
import com.braravel.until.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentClientsList extends BaseFragmentWithResponse implements View.OnClickListener {

    private SimpleAdapter simpleAdapter;
    private MyListView listView;
    private ActionProcessButton modifyClientInfo;
    private ActionProcessButton deleteclient;
    private EditText editName;
    private AutoCompleteEditView deviceID;
    /**
     * Rows shown by simpleAdapter, each a map with Name and ClientID; replies update this same
     * list in place rather than replacing it, since the adapter keeps the reference it was given.
     */
    private ArrayList<Map<String,String>> datalist;

    private AlertDialog.Builder modifyDialog;
    private AlertDialog.Builder deleteDialog;

    /**
     * Offset between list positions and datalist indices: the first list position is not a client,
     * so datalist index k sits at list position k + 1.
     */
    private final int FirstRealItemPosition = 1;
    private int checkedIndex = -1;
    /**
     * ID of the last selected client, kept across reloads; while it is still empty the timer takes
     * the first client.
     */
    String strLastID = "";
    /**
     * Only the most recent timer and task are kept, so onDestroy can cancel them.
     */
    Timer mFreshtimer = null;
    TimerTask mFreshtask = null;

    public FragmentClientsList(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_clients_list, container, false);

        deleteclient = (ActionProcessButton) view.findViewById(R.id.delete_client);
        modifyClientInfo = (ActionProcessButton) view.findViewById(R.id.modify_client_info);
        deleteclient.setOnClickListener(this);
        modifyClientInfo.setOnClickListener(this);

        listView = (MyListView) view.findViewById(R.id.clients_list);
        datalist = new ArrayList<Map<String, String>>();
        simpleAdapter = new SimpleAdapter(getActivity(),  //simpleAdapter初始化
                datalist,
                R.layout.clients_list_item,
                new String[] {"Name", "ClientID"},
                new int[] {R.id.client_name, R.id.client_id}
        );

        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Logger.getLogger().d("setOnItemClickListener: position:" + i + ", checkedIndex:" + checkedIndex);

                // Clears the old highlight by converting the old index to a child index, adding
                // the offset and subtracting the first visible position; with checkedIndex -1 and
                // first visible position 0 this points at child 0. A null child, when the row is
                // off screen, is skipped.
                View tempView = listView.getChildAt(checkedIndex + FirstRealItemPosition - listView.getFirstVisiblePosition());

                if (null != tempView) {
                    tempView.setBackgroundColor(0);
                }

                // The ID is kept as well so the same client can be found again after the list is
                // reloaded in another order.
                checkedIndex = i - FirstRealItemPosition;
                strLastID = datalist.get(checkedIndex).get("ClientID");
            }
        });
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshListRequest();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is requested again each time the fragment starts.
        refreshListRequest();
    }

    void refreshListRequest() {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("MessageID", Integer.toString(ConstValue.MSGID_QueryClientsListReq));
        sendMessage(map);
    }

    @Override
    public void onClick(View v) {
        // Both buttons need a selection. The value is -1 before the first list response and from
        // each list response until the timer restores it.
        if (-1 == checkedIndex) {
            showMessageById(R.string.no_item_select);
            return;
        }

        switch (v.getId()) {
            case R.id.modify_client_info:
                modifyClientInfo();
                break;
            case R.id.delete_client:
                deleteClient();
                break;
        }
    }

    @Override
    public void handleResponeSuccess(Map<String,Object> map){
        super.handleResponeSuccess(map);
        // The reply must carry a ClientList of maps. datalist is resized to its length by
        // appending empty maps or removing from the end, then every entry is overwritten. For
        // example 5 local rows and 3 from the server remove index 3 twice; 2 local and 4 from the
        // server add 2 empty maps.
        ArrayList<Map<String, String>> tempmap = (ArrayList<Map<String, String>>) map.get("ClientList");

        if(datalist.size() < tempmap.size()){
            int diffSize = tempmap.size() - datalist.size();
            for(int i = 0; i < diffSize; i++) {
                datalist.add(new HashMap<String, String>());
            }
        } else {
            while (datalist.size() > tempmap.size()) {
                datalist.remove(tempmap.size());
            }
        }

        for(int i = 0; i < datalist.size(); i++){
            Map<String, String> mapLocal = datalist.get(i);
            Map<String, String> mapServer = tempmap.get(i);
            mapLocal.put("Name", mapServer.get("Name"));
            mapLocal.put("ClientID", mapServer.get("ClientID"));
        }
        Logger.getLogger().d("datalist: " + datalist);
        // The selection is dropped because old indices may now point at other clients; refreshList
        // brings it back by ID.
        checkedIndex = -1;
        refreshList();
    }

    @Override
    public void handleResponeFailed(int errno) {
        super.handleResponeFailed(errno);
        listView.onRefreshComplete();
    }

    void refreshList() {
        simpleAdapter.notifyDataSetChanged();
        listView.onRefreshComplete();
        if (-1 == checkedIndex) {
            // The highlight is only scheduled when the list has more items than the offset, that
            // is at least one client.
            if (listView.getCount() > FirstRealItemPosition) {
                mFreshtimer = new Timer();
                // TimerTask.run executes on the Timer's background thread, so all view work is
                // posted to the UI thread.
                mFreshtask = new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 Logger.getLogger()
                                        .d("strLastID=" + strLastID+ ";checkedIndex="+ checkedIndex);
                                // The target defaults to the first client's position. With a
                                // remembered ID every row is compared to it and a match moves the
                                // target there; with no match the first client is chosen. For
                                // example IDs A, B, C with strLastID B give position 2 and
                                // checkedIndex 1.
                                int iCurrentPos = FirstRealItemPosition;
                                //listview中有数据
                                if ("" == strLastID){
                                    strLastID = datalist.get(0).get("ClientID");
                                }   else{
                                    for(int i = 0; i < datalist.size(); i++){
                                        Logger.getLogger().
                                                d("datalist.get(i).get(ConstValue.CLIENT_ID(" + i +") "
                                                        + datalist.get(i)
                                                        .get("ClientID"));
                                        if(datalist.get(i)
                                                .get("ClientID").
                                                equals(strLastID)){
                                            View tempView = listView
                                                    .getChildAt(i
                                                            + FirstRealItemPosition
                                                            - listView.getFirstVisiblePosition());
                                            if (null != tempView) {
                                                tempView
                                                        .setBackgroundColor(0);
                                            }
                                            iCurrentPos = i + FirstRealItemPosition;
                                        }
                                    }
                                }
                                // The row is painted blue and becomes the selection only if its
                                // view exists; if it is out of sight, checkedIndex stays -1 and
                                // the buttons report no selection.
                                View view = listView.getChildAt(iCurrentPos - listView.getFirstVisiblePosition());
                                if (null != view) {
                                    view.setBackgroundColor(getResources()
                                            .getColor(R.color.blue_normal));
                                    checkedIndex = iCurrentPos - FirstRealItemPosition;
                                }
                            }
                        });
                    }
                    };
                mFreshtimer.schedule(mFreshtask, 100);
                }
            }
        }

    void deleteClient() {
        showDeleteDialog();
    }

    void commitDeleteClientInfo(String name) {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("MessageID", Integer.toString(ConstValue.MSGID_ModifyClientInfoReq));
        map.put("ClientID", datalist.get(checkedIndex).get("ClientID"));
        map.put("Name", name);
        sendMessage(map);
    }

    /**
     * The builder is reused but gets a fresh layout each time, filled from the client at
     * checkedIndex. The device ID field it creates is stored in deviceID, which
     * commitDeleteClientInfo reads, so that method needs this dialog built first.
     */
    void showDeleteDialog() {

        if (deleteDialog == null) {
            deleteDialog = new AlertDialog.Builder(context);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.delete_client_dialog, null);
        deleteDialog.setView(layout);

        TextView titleView = (TextView) layout.findViewById(R.id.title_delete_client_name);
        titleView.setText(getString(R.string.client_name) + ":");

        titleView = (TextView) layout.findViewById(R.id.title_delete_client_id);
        titleView.setText(getString(R.string.client_id) + ":");

        TextView name = (TextView) layout.findViewById(R.id.delete_client_name);
        name.setText(datalist.get(checkedIndex).get("Name"));

        TextView id = (TextView) layout.findViewById(R.id.delete_client_id);
        id.setText(datalist.get(checkedIndex).get("ClientID"));

        deviceID = (AutoCompleteEditView) layout.findViewById(R.id.delete_client_deviceid);
        // Same 1 to 36 character pattern as the bind screen.
        deviceID.setAdapterString("^[a-zA-Z0-9_]{1,36}$", getString(R.string.device_ID_placeHolder), null, getString(R.string.device_ID_placeHolder));

        deleteDialog.setPositiveButton(getString(R.string.delete_client), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.getLogger().d("clickPositiveButton");
                commitDeleteClientInfo();
            }
        });
        deleteDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.getLogger().d("clickNegativeButton");
            }
        });
        deleteDialog.show();
    }

    /**
     * Sends the delete request for the client at checkedIndex as it stands when the button is
     * pressed, with the typed device ID, and disables the delete button until the delete broadcast
     * arrives. A rejected device ID only shows the format error.
     */
    void commitDeleteClientInfo() {
        if (deviceID.isCheckOK()) {
            HashMap<String,Object> map = new HashMap<String,Object>();
            map.put("MessageID", Integer.toString(ConstValue.MSGID_DeleteClientReq));
            map.put("ClientID", datalist.get(checkedIndex).get("ClientID"));
            map.put("DeviceID", deviceID.getText().toString());
            sendMessage(map);
            deleteclient.setProgress(ConstValue.PROCESS_RUN);
            deleteclient.setEnabled(false);
        } else {
            showMessageById(R.string.format_error);
        }
    }

    void modifyClientInfo() {
        showModifyDialog();
    }

    /**
     * Builds the rename dialog like the delete dialog, prefilling the current name; editName is
     * stored so the positive button can read the edited text.
     */
    void showModifyDialog() {

        if (modifyDialog == null) {
            modifyDialog = new AlertDialog.Builder(context);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.modify_client_name, null);
        modifyDialog.setView(layout);

        TextView titleView = (TextView) layout.findViewById(R.id.client_name_title);
        titleView.setText(getString(R.string.client_name) + ":");

        titleView = (TextView) layout.findViewById(R.id.client_id_title);
        titleView.setText(getString(R.string.client_id) + ":");

        editName = (EditText) layout.findViewById(R.id.modify_client_name);
        editName.setText(datalist.get(checkedIndex).get("Name"));

        TextView id = (TextView) layout.findViewById(R.id.modify_client_id);
        id.setText(datalist.get(checkedIndex).get("ClientID"));

        modifyDialog.setPositiveButton(getString(R.string.modify_client_name), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.getLogger().d("clickPositiveButton");
                // Names failing the length check are not sent.
                if(CheckValidity.isClientNameLengthValid(context, editName.getText().toString())){
                    commitModifyClientInfo(editName.getText().toString());
                }
            }
        });
        modifyDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.getLogger().d("clickNegativeButton");
            }
        });
        modifyDialog.show();
    }

    /**
     * The modify button stays disabled until the modify-result broadcast re-enables it.
     */
    void commitModifyClientInfo(String name ) {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("MessageID", Integer.toString(ConstValue.MSGID_ModifyClientInfoReq));
        map.put("ClientID", datalist.get(checkedIndex).get("ClientID"));
        map.put("Name", name);
        sendMessage(map);
        modifyClientInfo.setProgress(ConstValue.PROCESS_RUN);
        modifyClientInfo.setEnabled(false);
    }

    // 接受对话框结果
    @Override
    void handleBroadcastMessage(Intent intent){
        // Both actions carry a MapSerializable under responseMap whose ResultCode is parsed as an
        // integer, 0 meaning success; Integer.valueOf throws if it is absent or not numeric.
        // Success reloads the list, and in either case the matching button is re-enabled and
        // reset.
        super.handleBroadcastMessage(intent);
        String action = intent.getAction();
        if (action == "com.braravel.ACTION_DELETE_CLIENT"
         || action == "com.braravel.ACTION_MODIFY_CLIENT_INFO") {
            MapSerializable mapSerializable = (MapSerializable)intent.getSerializableExtra("responseMap");
            Map<String,Object> map = mapSerializable.getMap();
            Logger.getLogger().d("map :" + map);
            int retcode = Integer.valueOf((String)map.get("ResultCode"));
            if (action == "com.braravel.ACTION_DELETE_CLIENT") {
                if (retcode == 0) {
                    refreshListRequest();
                    showMessageById(R.string.delete_client_success);
                } else {
                    showMessageById(R.string.delete_client_failed);
                }
                deleteclient.setEnabled(true);
                deleteclient.setProgress(ConstValue.PROCESS_INIT);
            } else {
                if (retcode == 0) {
                    refreshListRequest();
                    showMessageById(R.string.modify_client_name_success);
                } else {
                    showMessageById(R.string.modify_client_name_failed);
                }
                modifyClientInfo.setEnabled(true);
                modifyClientInfo.setProgress(ConstValue.PROCESS_INIT);
            }
        }
    }

    /**
     * Shows a long toast with the given string resource, used for selection, format and result
     * messages.
     */
    void showMessageById(int id) {
        Toast.makeText(context, context.getString(id), Toast.LENGTH_LONG).show();
    }
    @Override
    public void onDestroy() {
        // Cancelling the timer and task stops a pending highlight from running after the fragment
        // is destroyed.
        super.onDestroy();
        if(null != mFreshtimer){
            mFreshtimer.cancel();
            mFreshtimer = null;
        }
        if(null != mFreshtask){
            mFreshtask.cancel();
            mFreshtask = null;
        }
    }
}
