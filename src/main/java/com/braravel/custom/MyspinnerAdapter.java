/*
 * Adapts a list of user names to drop-down rows, each with a name text and a delete image. The
 * delete view is looked up once per inflated row and kept in the row's tag. Each binding sets that
 * view's id to the row position, so a click handler can tell which name the click was for.
 */
package com.braravel.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravel.R;

import java.util.ArrayList;

/**
 * Rows of the login page's saved-user drop-down: the name and a delete icon. The icon calls
 * MainActivity.onClickRemoveUsername and carries its row's position as its view id.
 */
public class MyspinnerAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> list;

	public MyspinnerAdapter(Context context, ArrayList<String> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes the first equal name rather than a position, then redraws the rows.
	 */
	public void remove(String username) {
		list.remove(username);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.myspinner_item, parent, false);
			convertView.setTag(convertView.findViewById(R.id.myspinner_delete));
		}
		((TextView) convertView.findViewById(R.id.myspinner_name)).setText(list.get(position));
		((ImageView) convertView.getTag()).setId(position);
		return convertView;
	}
}
