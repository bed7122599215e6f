/*
 * Shows the state names held in DataModel as a single-choice list, keeps the chosen row in
 * mCheckedIndex, and on commit writes that name back to DataModel as "RemoteState" before
 * returning to the menu. Row taps and the adapter share mCheckedIndex: the adapter seeds it from
 * the current remote state whenever no valid selection exists, and taps move it and flip the
 * visible radio buttons directly. Pull-to-refresh sends a polling request, any response ends the
 * refresh, and a state-change broadcast rebinds the rows.
 */
package com.braravel.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.MainActivity;
import com.braravel.R;
import com.braravel.custom.MyListView;
import com.braravel.data.DataModel;
import com.braravel.service.ConstValue;
import com.braravel.until.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentAreaList extends BaseFragmentWithResponse implements View.OnClickListener {

    private BaseAdapter mAdapter;
    private MyListView listView;
    /**
     * Index into listStateName of the selected row; -1 means nothing is chosen yet, which lets the
     * adapter pick the row matching the remote state.
     */
    private int mCheckedIndex = -1;
    private ActionProcessButton bn;

    public FragmentAreaList(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arealist, container, false);

        // The adapter keeps a reference to the DataModel list, so a later notifyDataSetChanged
        // shows whatever that list then contains.
        mAdapter = new ListStateAdapter(getActivity(), DataModel.getInstance().listStateName);

        listView = (MyListView) view.findViewById(R.id.area_change_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                //改变点击的RadioBitton状态为选中，同时反选上一次的选择
                int position = i - 1; //headerView的原因，所以position需要-1
                System.out.println("CheckedIndex:"+ position + "--" + mCheckedIndex);
                View lastitem = null;
                // The previous row is found by turning its data index into a child index: plus one
                // for the header, minus the first visible position. For example mCheckedIndex 3
                // with first visible position 2 gives child 2. If that row is scrolled away,
                // getChildAt returns null and only the new row changes; the old row's radio button
                // is set again from mCheckedIndex when it is rebound.
                if (-1 < mCheckedIndex) {
                    lastitem = listView.getChildAt(mCheckedIndex + 1 - listView.getFirstVisiblePosition());
                }
                // Tapping the row already chosen does nothing. Tapping the header gives position
                // -1, which clears the selection, so commit then shows the no-selection message.
                if (mCheckedIndex != position) {
                    System.out.println("position " + position);
                    RadioButton rb1 = (RadioButton) view.findViewById(R.id.checked_arealist_item);
                    if (rb1 != null) {
                        Logger.getLogger().d("rb1.setChecked(true)");
                        rb1.setChecked(true);
                    } else {
                        Logger.getLogger().d("rb1 == null, view class" + String.valueOf(view.getClass()));
                    }
                    if (null != lastitem) {
                        RadioButton rb = (RadioButton) (lastitem.findViewById(R.id.checked_arealist_item));

                        if (rb != null) {
                            Logger.getLogger().d("rb.setChecked(false)");
                            rb.setChecked(false);
                        } else {
                            Logger.getLogger().d("rb == null");
                        }
                    }
                    mCheckedIndex = position;
                }
            }
        });
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAreaList(false);
            }
        });

        bn = (ActionProcessButton) view.findViewById(R.id.commit_arealist);
        bn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit_arealist:
                // The upper bound guards against the shared name list having become shorter than
                // the stored index.
                if (-1 < mCheckedIndex && mCheckedIndex < DataModel.getInstance().listStateName.size()) {
                    Map<String, Object> tmpMap = new HashMap<>();
                    String strChoseName = DataModel.getInstance().listStateName.get(mCheckedIndex);
                    tmpMap.put("RemoteState", strChoseName);
                    DataModel.getInstance().updataStateInfo(tmpMap);
                    ((MainActivity) context).backMenu();
                } else {
                    Toast.makeText(context, getString(R.string.no_item_select), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests a poll with query type 25; the reply only stops the refresh state in the response
     * handlers, while redrawing rows is left to the state-change broadcast.
     */
    void refreshAreaList(Boolean needConnect) {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("MessageID", Integer.toString(ConstValue.MSGID_Polling_Req));
        map.put("QueryType", Integer.toString(25));
        sendMessage(map);
    }

    /**
     * Binds each state name to an icon, display name and radio button, looking the details up in
     * DataModel by that name.
     */
    class ListStateAdapter extends BaseAdapter {

        private LayoutInflater listContainer;
        private List<String> listItems;
        private Context context;

        public ListStateAdapter(Context context, List<String> listItem) {
            this.context = context;
            listContainer = LayoutInflater.from(this.context);
            listItems = listItem;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = convertView;
            if (listItems.size() > 0) {
                String strTag = "";
                if (listItemView == null) {
                    listItemView = listContainer.inflate(R.layout.arealist_item, null);
                    strTag = listItems.get(position);
                } else {
                    strTag = listItems.get(position);
                }
                ImageView imageView = (ImageView) listItemView.findViewById(R.id.ico_arealist_item);
                TextView textView = (TextView) listItemView.findViewById(R.id.areaname_arealist_item);
                RadioButton radioButton = (RadioButton) listItemView.findViewById(R.id.checked_arealist_item);
                DataModel.StateInfo tmpStateInfo = DataModel.getInstance().getStateinfo(strTag);
                Logger.getLogger().d("strTag = " + strTag + "; name = " + tmpStateInfo.strName);
                imageView.setImageResource(tmpStateInfo.iResourceICO);
                textView.setText(tmpStateInfo.strName);
                // The radio button ignores touches and focus so taps reach the list's item click
                // listener, which owns the selection.
                radioButton.setClickable(false);
                radioButton.setFocusable(false);
                // Once a valid selection exists it alone decides which row is checked. Otherwise
                // the row whose name equals the current remote state is checked and becomes the
                // selection, so the page opens on the state in use and commit works without a tap.
                if ((-1 < mCheckedIndex) && (mCheckedIndex < listItems.size())) {
                    if (mCheckedIndex == position) {
                        radioButton.setChecked(true);
                    } else{
                        radioButton.setChecked(false);
                    }
                } else { // 第一次打开页面
                    if (strTag.equals(DataModel.getInstance().strRemoteState)) {
                        radioButton.setChecked(true);

                        mCheckedIndex = position;
                    } else {
                        radioButton.setChecked(false);
                    }
                }
            }

            return listItemView;
        }
    }

    @Override
    void handleBroadcastMessage(Intent intent){
        super.handleBroadcastMessage(intent);
        String action = intent.getAction();
        // Only the state-change action is handled here; rebinding rereads names, icons and the
        // checked row.
        switch (action) {
            case "com.braravel.STATE_INFO_CHANGE":
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleResponeFailed(int errno) {
        super.handleResponeFailed(errno);
        // Both outcomes end the pull-to-refresh state.
        listView.onRefreshComplete();
    }

    @Override
    public void handleResponeSuccess(Map<String,Object> map) {
        super.handleResponeSuccess(map);
        listView.onRefreshComplete();
    }
}
