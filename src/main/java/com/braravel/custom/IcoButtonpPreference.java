/*
 * Holds public image and text view references and a flag string. The click method records only the
 * flag and logs; it keeps no listener.
 */
package com.braravel.custom;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravel.until.Logger;

public class IcoButtonpPreference {

	public ImageView imageView;
	public TextView textView;
	public TextView titleView;
	public String strFlag;
	public void setOnButtonClickListener(String argFlag,
			View.OnClickListener onClickListener) {
        strFlag = argFlag;
		Logger.getLogger().d("setOnButtonClickListener");
	}
}
