/*
 * Shows a first-run guide of PAGE_COUNT text pages behind one Next button, with the views built in
 * code. onCreate builds the layout and shows page 0. Each click moves to the next page, and the
 * click past the last page saves the flag and closes the activity.
 */
package com.braravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * First-boot guide with placeholder pages. After the last page it stores hasScanedAllGuidePages
 * in sharedPreferenceVPN and finishes, so MainActivity goes on to the login page.
 */
public class GuideActivity extends Activity implements View.OnClickListener {
	static final int PAGE_COUNT = 3;
	int page = 0;
	TextView pageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		pageView = new TextView(this);
		layout.addView(pageView);
		Button next = new Button(this);
		next.setText(R.string.next);
		next.setOnClickListener(this);
		layout.addView(next);
		setContentView(layout);
		showPage();
	}

	void showPage() {
		pageView.setText(getString(R.string.guide_page, page + 1, PAGE_COUNT));
	}

	@Override
	public void onClick(View v) {
		// The increment happens before the comparison. With PAGE_COUNT 3, the first two clicks
		// show "2 of 3" and "3 of 3", and the third click makes page 3, which takes the else
		// branch.
		if (++page < PAGE_COUNT) {
			showPage();
		} else {
			// commit() writes synchronously, so the flag is stored before finish() runs.
			getSharedPreferences("sharedPreferenceVPN", 0).edit()
					.putBoolean("hasScanedAllGuidePages", true).commit();
			finish();
		}
	}
}
