/*
 * Auto-complete text field that checks its text against a regular expression and offers suffix
 * completions, such as mail domains. setAdapterString supplies the pattern, error text, suffix
 * list and optional hint. Filtering, replaceText and the adapter's rows cooperate: when the first
 * suffix starts with "@", the drop-down shows the typed text before any "@" with each suffix
 * appended, and picking a row sets that joined string. Validity is tracked in bCheckOk, which is
 * updated on text change, on focus loss and by isCheckOK.
 */
package com.braravel.custom;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.braravel.R;

public class AutoCompleteEditView extends AutoCompleteTextView {

	@SuppressWarnings("unused")
	private static final String TAG = "EmailAutoCompleteTextView";
	boolean bCheckOk = false;
	private String strError;
	private String strHint;
	private String strFormat;
	private String[] autoSufixs;

	/**
	 * A null format or error becomes an empty string. A null or empty suffix array leaves the
	 * previous adapter in place. The first extra argument, if any, is cast to String and used as
	 * the hint.
	 */
	public void setAdapterString(String format, String error, String[] Sufixs,
			Object... objects) {
		if (format != null)
			strFormat = format;
		else
			strFormat = new String("");
		if (error != null)
			strError = error;
		else
			strError = new String("");
		if (Sufixs != null && Sufixs.length > 0) {
			autoSufixs = Sufixs;
			setAdapter(new AutoCompleteAdapter(getContext(),
					R.layout.auto_complete_item, autoSufixs));
		}
		if (objects.length >= 1)
			strHint = (String) objects[0];
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before,
			int after) {
		if (strFormat != null)
			bCheckOk = text.toString().matches(strFormat);
		Log.d("EmailAutoCompleteTextView onTextChanged", "text:"
				+ text.toString() + "; bCheckOk:" + bCheckOk + "; strError:"
				+ strError);
	}

	public AutoCompleteEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AutoCompleteEditView(Context context) {
		super(context);
		init(context);
	}

	public AutoCompleteEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Runs from the constructors, before setAdapterString can have set suffixes, so the adapter
	 * starts empty. A threshold of 1 lets filtering start after a single character.
	 */
	private void init(Context context) {
		if (autoSufixs != null) {
			setAdapter(new AutoCompleteAdapter(context,
					R.layout.auto_complete_item, autoSufixs));
		} else {
			setAdapter(new AutoCompleteAdapter(context,
					R.layout.auto_complete_item, new String[] {}));
		}
		setMovementMethod(ScrollingMovementMethod.getInstance());
		setThreshold(1);
		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				TextView ev = (TextView) v;
				String text = ev.getText().toString();
				if (hasFocus) {
					if (!"".equals(text))
						performFiltering(text, 0);
					else
						ev.setError(strHint);
				} else {
					// strFormat must already be set by setAdapterString, because matches is called
					// on it here.
					if (text != null && text.matches(strFormat))
						bCheckOk = true;
					else {
						bCheckOk = false;
						setErrorString();
					}
				}
			}
		});
	}

	/**
	 * Re-checks the current text on demand and shows the error text if the check fails, so a
	 * caller can validate without waiting for a focus change.
	 */
	public boolean isCheckOK() {
		String text = getText().toString();
		if (text != null && text.matches(strFormat)) {
			bCheckOk = true;
		} else {
			bCheckOk = false;
			setErrorString();
		}
		return bCheckOk;
	}

	void setErrorString() {
		if (strError.length() > 0)
			this.setError(strError);
	}

	@Override
	protected void replaceText(CharSequence text) {
		if (autoSufixs != null) {
			String t = this.getText().toString();
			if (autoSufixs[0].indexOf("@") == 0) {
				int index = t.indexOf("@");
				if (index != -1) {
					t = t.substring(0, index);
				}
			}
			super.replaceText(t + text);
		}
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (autoSufixs != null) {
			String t = text.toString();
			// Only plain letters, digits and underscores trigger suggestions; any other character,
			// including "@", closes the drop-down.
			if (t.matches("^[a-zA-Z0-9_]+$")) {
				Log.i("EmailAutoCompleteTextView performFiltering", "'@' pos"
						+ autoSufixs[0].indexOf("@"));
				if (autoSufixs[0].indexOf("@") == 0) {
					// The filter text becomes "@", so the adapter's prefix filter matches every
					// "@" suffix; "bob" therefore lists all domains.
					if (t.indexOf("@") == -1)
						t = "@";
				}
				super.performFiltering(t, keyCode);
			} else
				dismissDropDown();
		}
	}

	private class AutoCompleteAdapter extends ArrayAdapter<String> {

		public AutoCompleteAdapter(Context context, int textViewResourceId,
				String[] autoSufixs) {
			super(context, textViewResourceId, autoSufixs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.auto_complete_item, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.tv);
			String t = "";
			if (autoSufixs != null) {
				if (autoSufixs[0].indexOf("@") == 0) {
					t = AutoCompleteEditView.this.getText().toString();
					int index = t.indexOf("@");
					if (index != -1) {
						t = t.substring(0, index);
					}
				}
			}
			tv.setText(t + getItem(position));
			Log.i("EmailAutoCompleteTextView", tv.getText().toString());
			return v;
		}
	}
}
