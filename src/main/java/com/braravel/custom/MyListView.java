/*
 * Adds a pull-to-refresh gesture to a ListView by watching raw touch events. A drag is armed on
 * ACTION_DOWN only while the header row is the first visible position. It fires the listener on
 * ACTION_UP once the finger has moved far enough down. Further refreshes are then blocked until
 * the owner calls onRefreshComplete.
 */
package com.braravel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.braravel.R;

/**
 * ListView with a pull-to-refresh header at position 0. The header is not a selectable item, so
 * the data rows start at position 1. Pulling down at the top calls onRefresh().
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private TextView header;
	private OnRefreshListener refreshListener;
	private float startY = -1;
	private boolean refreshing = false;
	private final float pullDistance;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The threshold is 60dp in pixels; for example, 120px at density 2.0.
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 8, 0, 8);
		header.setText(R.string.pull_to_refresh);
		addHeaderView(header, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText(R.string.pull_to_refresh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 means no drag is armed, so a gesture that began below the top of the list is
			// ignored on ACTION_UP.
			startY = (getFirstVisiblePosition() == 0) ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && !refreshing && ev.getY() - startY > pullDistance
					&& refreshListener != null) {
				refreshing = true;
				header.setText(R.string.refreshing);
				refreshListener.onRefresh();
			}
			startY = -1;
			break;
		default:
			break;
		}
		// Every event still goes to ListView, so scrolling and item clicks keep working during a
		// pull.
		return super.onTouchEvent(ev);
	}
}
