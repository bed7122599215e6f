/*
 * Edit-text preference for a port number that keeps its dialog open until the input is a valid
 * port. Its own OK and Cancel buttons replace the builder's defaults. On OK the text is parsed and
 * range-checked. If the check fails, the dialog's showing flag is cleared through reflection so
 * the click does not close it. The flag is then set back after a short delay.
 */
package com.braravel.custom;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.braravel.R;

import java.lang.reflect.Field;

public class DataCheckEditTextPreference extends EditTextPreference {

	@TargetApi(21)
	public DataCheckEditTextPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public DataCheckEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public DataCheckEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DataCheckEditTextPreference(Context context) {
		super(context);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Does not call super, so the buttons set here are the ones the builder shows.
		showRenewDialog(builder);
	}

	public void showRenewDialog(AlertDialog.Builder builder) {
		builder.setPositiveButton(getContext().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean isDataVilid = isDataValid();
						if (isDataVilid) {
							setDialogHideAuto(dialog, true);
							// Forwards the click to the preference, so the dialog's close counts
							// as a positive result and the entered value is kept.
							DataCheckEditTextPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						} else {
							// Keeps the dialog open on invalid input. After 100 ms the UI thread,
							// done with the pending dismiss, restores the flag, so later clicks
							// behave normally.
							setDialogHideAuto(dialog, false);
							final DialogInterface checkdialog = dialog;
							Runnable task = new Runnable() {

								@Override
								public void run() {
									setDialogHideAuto(checkdialog, true);
								}
							};
							// The Handler is bound to the looper of the thread running the click,
							// which is the UI thread.
							new Handler().postDelayed(task, 100);
						}
					}
				});

		builder.setNegativeButton(getContext().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDialogHideAuto(dialog, true); 
						DataCheckEditTextPreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
	}

	/**
	 * Empty text returns false. Text that is not a number, or that overflows int, causes
	 * NumberFormatException, which also returns false. For example, "8080" passes and "80" fails
	 * the range check.
	 */
	boolean isDataValid() {
		if (this.getEditText().getText().toString().isEmpty()) {
			return false;
		}
		try {
			return isPortValid(Integer.valueOf(this.getEditText().getText()
					.toString()));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	boolean isPortValid(int port) {
		if (port >= 1024 && port <= 65535)
			return true;
		return false;
	}

	/**
	 * If reflection fails, the stack trace is printed and the flag stays as it was.
	 */
	void setDialogHideAuto(DialogInterface dialog, boolean hideAuto) {
		// Setting the dialog's "mShowing" flag decides whether a button click closes it
		Field field;
		try {
			field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, hideAuto);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
