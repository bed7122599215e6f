/*
 * Holds public view references that the caller assigns, two progress buttons, a status text and
 * two radio buttons, and routes clicks from all four controls to a single listener. Fields left
 * null are skipped. The caller must assign the views before calling setOnButtonClickListener, and
 * can tell controls apart by the clicked view.
 */
package com.braravel.custom;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.until.Logger;

//Double progress button 

public class DoubleProcessButton {
	public ActionProcessButton btFirst;
	public ActionProcessButton btsecond;
	public TextView state_bar;
	public RadioButton rbTCPAndUDP, rbTCPOnly;
	private View.OnClickListener onButtonListener;
	public String strFlag;

	public void setOnButtonClickListener(String argFlag,
			View.OnClickListener onClickListener) {
		// Stored in a field and read at click time, so a later call swaps the listener for every
		// control that is already wired.
		onButtonListener = onClickListener;
		strFlag = argFlag;
		if (btFirst != null) {
			btFirst.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (onButtonListener != null)
						onButtonListener.onClick(view);
				}
			});
		}
		if (btsecond != null) {
			btsecond.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (onButtonListener != null)
						onButtonListener.onClick(view);
				}
			});
		}
		if (rbTCPAndUDP != null) {
			rbTCPAndUDP.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (onButtonListener != null)
						onButtonListener.onClick(view);
				}
			});
		}
		if (rbTCPOnly != null) {
			rbTCPOnly.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (onButtonListener != null)
						onButtonListener.onClick(view);
				}
			});
		}
		Logger.getLogger().d("setOnButtonClickListener");
	}

}
