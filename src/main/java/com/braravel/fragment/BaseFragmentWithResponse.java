/*
 * Base fragment that subclasses extend to react to app broadcasts and server responses. onStart
 * registers a receiver for a fixed set of actions and forwards each intent to
 * handleBroadcastMessage. onStop unregisters it, so intents are delivered only between those two
 * calls. handleResponse parses ResultCode and routes to the success or failure handler; the
 * failure handler toasts MainActivity's text for the code. The soft keyboard is hidden on the IME
 * done action when enterKeyDown consumes it, and again on stop.
 */
package com.braravel.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.braravel.MainActivity;
import com.braravel.data.DataKeySet;
import com.braravel.data.DataModel;
import com.braravel.until.Logger;

import java.util.HashMap;
import java.util.Map;

//to used this class, 2 things must do 1. handleBroadcastMessage(Intent intent) 2. onCreateView must be override modify
@SuppressLint("NewApi")
public class BaseFragmentWithResponse extends Fragment {
	FragmentsBroadcastReceiver receiver;
	Context context;

	/**
	 * The constructor ignores its argument; the context field is set only in onStart from the host
	 * activity and cleared in onDestroy.
	 */
	public BaseFragmentWithResponse(Context con) {
	}

	/**
	 * The default returns true, so the done action is consumed and the keyboard is hidden;
	 * subclasses override this to handle the enter key.
	 */
	public boolean enterKeyDown() {
		Logger.getLogger().d("enterKeyDown enter!" + String.valueOf(this.getClass()));
		return true;
	}

	OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Logger.getLogger().d("onKeyListener actionId " + actionId + "EditorInfo.IME_ACTION_DONE " + EditorInfo.IME_ACTION_DONE);
			Logger.getLogger().d("event " + event + "KeyEvent.ACTION_DOWN " + KeyEvent.ACTION_DOWN);
			boolean consumedRet = false;
			// Only IME_ACTION_DONE is handled; any other action returns false so the editor's
			// default handling runs.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Logger.getLogger().d("enterKeyDown before ");
				consumedRet = enterKeyDown();
				//if consume the event, this function must must return true so that android OS know the event has been consumed
				//thus will not pass to its parents.
				if (consumedRet == true) {
					//we must clear the inputMessage when enter has been pushed
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
				}
			} 
			return consumedRet;
		}
	};

	public int handleResponse(Map<String, Object> responseMap){
		// ResultCode must be a decimal string; a missing or non-numeric value throws before any
		// handler runs. For example "0" goes to success and "12" to handleResponeFailed(12).
		int errno = Integer.valueOf((String)responseMap.get("ResultCode"));
		Logger.getLogger().d("retcode "  + errno);
		if(errno == 0)
			handleResponeSuccess(responseMap);
		else {
			handleResponeFailed(errno);
		}
		return errno;
	}
	
	//this need override
	public void handleResponeSuccess(Map<String, Object> responseMap) {
	}

	//may be overridden; by default shows the error text for the errno
	public void handleResponeFailed(int errno){
		Context con = this.getActivity();
		// getActivity is null once the fragment is detached, so nothing is shown then; the host
		// activity is cast to MainActivity.
		if(con != null) {
			MainActivity mainActivity = (MainActivity)con;
			String errorString = mainActivity.getErrnoString(errno);
			showErrorMessage(errorString);
		}
	}

	void showErrorMessage(String errorString) {
		if(null != errorString && errorString.length() > 0) {
			Logger.getLogger().d("errorstring " + errorString);
			if(getActivity() != null)
				Toast.makeText(getActivity(), errorString,
					Toast.LENGTH_LONG).show();
		}
	}
	@Override   
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		context = getActivity();
		// The null check stops a second receiver from being registered if onStart runs again
		// before onStop clears the field.
		if(receiver == null) {
			receiver = new FragmentsBroadcastReceiver();
			IntentFilter filter = new IntentFilter();

			filter.addAction(DataKeySet.ACTION_UPDATE_DATA);
			filter.addAction(DataKeySet.ACTION_NEED_DISCONNECT_DEVICE);
            filter.addAction("com.braravel.ACTION_DELETE_CLIENT");
            filter.addAction("com.braravel.ACTION_MODIFY_CLIENT_INFO");
            filter.addAction("com.braravel.ACTINO_UERLOGIN_TIMEOUT");
            filter.addAction("com.braravel.ACTION_RENEW");
            filter.addAction("com.braravel.NATSTATE");
            filter.addAction("com.braravel.STATE_INFO_CHANGE");
            filter.addAction("com.braravel.USERINFO");
			// On Android 13 and later the receiver is registered as not exported, so other apps
			// cannot deliver these actions to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(receiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.getLogger().d("onStop enter" + String.valueOf(this.getClass()));
		//we must clear the inputMessage when onStop has been pushed
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			// The keyboard is hidden through the focused view's window token; when nothing has
			// focus, the else branch only logs.
			if (getActivity() != null && getActivity().getCurrentFocus() != null) {
				Logger.getLogger().d("getActivity().getCurrentFocus() true"
						+ getActivity().getCurrentFocus());
				imm.hideSoftInputFromWindow(
						getActivity().getCurrentFocus()
								.getApplicationWindowToken(), 0);
			} else {
				Logger.getLogger().d("getActivity() " + getActivity());
				Logger.getLogger()
						.d("getActivity().getCurrentFocus() "
								+ getActivity()
										.getCurrentFocus());
			}
		}
		// This unregister pairs with the registration in onStart; clearing the field lets the next
		// onStart register a fresh receiver.
		getActivity().unregisterReceiver(receiver);
		receiver = null;
	}
	
	@Override  
    public void onDestroy() {
		Logger.getLogger().d("onDestroy enter");
		super.onDestroy();
		context = null;
	}

	/**
	 * The default only logs; subclasses override this to act on the actions registered in onStart.
	 */
	void handleBroadcastMessage(Intent intent) {
		Logger.getLogger().d("intent " + intent);
	};

	class FragmentsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleBroadcastMessage(intent);
		}

	}

	/**
	 * Both focusable flags are set first so the focus requests can succeed in touch mode; a null
	 * view is ignored.
	 */
	void setFocus(View view) {
		if (view != null) {
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
			view.requestFocusFromTouch();
		}
	}

	void clearEditText(EditText editText) {
		if (editText != null) {
			editText.setText("");
			editText.setSelection(0);
		}
	}
	
	/**
	 * Passes the request map unchanged to the data model singleton.
	 */
	void sendMessage(HashMap<String, Object> inputMap) {
		DataModel.getInstance().sendMessage(inputMap);
	}
}
