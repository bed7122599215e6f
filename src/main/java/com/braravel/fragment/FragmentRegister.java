/*
 * Builds a registration form from the fragment_register layout and checks each field against its
 * pattern when the user submits. If the checks pass, it sends a register request map through
 * sendMessage and leaves the button running and disabled until a reply arrives. Replies come back
 * through handleResponeSuccess or handleResponeFailed, and both re-enable the button. Result code
 * 17 switches the form to a verify-code step that hides the other fields, and any other failure
 * brings the normal fields back. bFinishSuccess is set by a success reply and read in onStop,
 * which clears every field only after a successful registration.
 */
package com.braravel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.MainActivity;
import com.braravel.R;
import com.braravel.custom.AutoCompleteEditView;
import com.braravel.service.ConstValue;
import com.braravel.until.Logger;

import java.util.HashMap;
import java.util.Map;

public class FragmentRegister extends BaseFragmentWithResponse
implements
  View.OnClickListener{
    private ActionProcessButton bn;
    private AutoCompleteEditView editEmail;
    private AutoCompleteEditView editUsername;
    private AutoCompleteEditView editPasswd;
    private AutoCompleteEditView editPasswdAgain;
    private AutoCompleteEditView editDeviceID;
    private AutoCompleteEditView editVerifycode;
    private LinearLayout emailLayout;
    private LinearLayout usernameLayout;
    private LinearLayout passwdLayout;
    private LinearLayout passwdAgainLayout;
    private LinearLayout deviceIDLayout;
    private LinearLayout verifyCodeLayout;
    
    /**
     * Set by handleResponeSuccess and consumed by onStop; onCreateView resets it so a rebuilt view
     * starts without a pending clear.
     */
    boolean  bFinishSuccess = false;
    
    public FragmentRegister(Context context) {
		super(context);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	bFinishSuccess = false;
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        bn = (ActionProcessButton)rootView.findViewById(R.id.commit_register);
        bn.setOnClickListener(this);

        editEmail = (AutoCompleteEditView)rootView.findViewById(R.id.email_register);
        String  emailRegex = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        editEmail.setAdapterString(emailRegex, getString(R.string.email_format_error),
        		ConstValue.EMAIL_SUFFIX_SET, getString(R.string.email_placeHolder));
        editUsername = (AutoCompleteEditView)rootView.findViewById(R.id.username_register);
        // One to 58 letters, digits or underscores: john_doe passes, john doe fails on the space.
        String  usernameRegex = "^[a-zA-Z0-9_]{1,58}$";
        editUsername.setAdapterString(usernameRegex, getString(R.string.username_format_error),
        		null, getString(R.string.username_placeHolder));
        editPasswd = (AutoCompleteEditView)rootView.findViewById(R.id.password_register);
        // Eight to 36 characters, none of them whitespace or inside the Unicode range given:
        // abc12345 (8 characters) passes, abc1234 (7) fails.
        String  passwdRegex = "^[^\\u4e00-\\uf9a5\\s]{8,36}$";
        editPasswd.setAdapterString(passwdRegex, getString(R.string.passwd_placeHolder),
        		null, getString(R.string.passwd_placeHolder));
        editPasswdAgain = (AutoCompleteEditView)rootView.findViewById(R.id.password_again_register);
        editPasswdAgain.setAdapterString(null,null,null);
        editDeviceID = (AutoCompleteEditView)rootView.findViewById(R.id.deviceID_register);
        String  deviceIDRegex = "^[a-zA-Z0-9_]{1,36}$";
        editDeviceID.setAdapterString(deviceIDRegex, getString(R.string.device_ID_placeHolder),
        		null, getString(R.string.device_ID_placeHolder));
        editVerifycode = (AutoCompleteEditView)rootView.findViewById(R.id.verifyCode_register);
        // The device ID pattern above allows 1 to 36 characters; the verify code allows 1 to 10 of
        // the same set.
        String  verifycodeRegex = "^[a-zA-Z0-9_]{1,10}$";
        editVerifycode.setAdapterString(verifycodeRegex, getString(R.string.verifyCode_placeHolder),
        		null, getString(R.string.verifyCode_placeHolder));
        
        // The email field stays hidden and is left out of the format check in register(), yet its
        // text is still put into the request.
        emailLayout = (LinearLayout)rootView.findViewById(R.id.email_register_l);
        //hide the email layout
        emailLayout.setVisibility(LinearLayout.GONE);        
        
        usernameLayout = (LinearLayout)rootView.findViewById(R.id.username_register_l);
        passwdLayout = (LinearLayout)rootView.findViewById(R.id.password_register_l);
        passwdAgainLayout = (LinearLayout)rootView.findViewById(R.id.password_again_register_l);
        deviceIDLayout = (LinearLayout)rootView.findViewById(R.id.deviceID_register_l);
        // Stays hidden until a failure reply with code 17 turns on the verify-code step.
        verifyCodeLayout = (LinearLayout)rootView.findViewById(R.id.verifyCode_register_l);
        //hide the verify code layout
        verifyCodeLayout.setVisibility(LinearLayout.GONE);
        
        // The confirmation field ends the normal form and the verify-code field ends the code
        // step, so both share the same editor-action listener.
        editPasswdAgain.setOnEditorActionListener(onEditorActionListener);
        editVerifycode.setOnEditorActionListener(onEditorActionListener);
       
        return rootView;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit_register:
			register();
			break;

		default:
			break;
		}

	}
    
	/**
	 * Checks run in order: username, password and device ID formats; then the verify code, only
	 * while its layout is visible; then that both passwords match. The first failure returns false
	 * without sending anything. On success it sends one request and disables the button, which
	 * also blocks enterKeyDown until a reply re-enables it.
	 */
	@SuppressWarnings("deprecation")
	boolean register()
	{
        if ( !editUsername.isCheckOK() || 
        		!editPasswd.isCheckOK() || 
        		!editDeviceID.isCheckOK() ) {
        	Logger.getLogger().d("Data format is error " 
                    + editEmail.isCheckOK() + "|"
                    + editUsername.isCheckOK() + "|"
        			+ editPasswd.isCheckOK() + "|"
        			+ editPasswdAgain.isCheckOK() + "|"
        			+ editDeviceID.isCheckOK() + "|");
			Toast.makeText(context, getString(R.string.register_format_error), Toast.LENGTH_LONG).show();
			return false;
        }
        
        // Visibility is the only sign that the verify-code step is active, so the first attempt
        // never checks the code.
        if (verifyCodeLayout.getVisibility()==View.VISIBLE) {
            if ( !editVerifycode.isCheckOK() ) {
            	Logger.getLogger().d("editVerifycode format is error ");
    			return false;
            }
		}       

		if (editPasswd.getText().toString()
				.equals(editPasswdAgain.getText().toString()) == false) {
			Toast.makeText(context, getString(R.string.password_different),
					Toast.LENGTH_LONG).show();
			return false;
		}
        
        // Every value is a string, MessageID included; VerifyCode is sent even when its step is
        // not active.
        HashMap<String, Object> commitMap = new HashMap<String, Object>();
        commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_UserRegisterReq));
        commitMap.put("Email", editEmail.getText().toString());
        commitMap.put("DeviceID", editDeviceID.getText().toString());
        commitMap.put("User", editUsername.getText().toString());
        commitMap.put("Password", editPasswd.getText().toString());
        commitMap.put("VerifyCode", editVerifycode.getText().toString());
        sendMessage(commitMap);
        bn.setProgress(ConstValue.PROCESS_RUN);  
        bn.setEnabled(false);
        return true;	
	}

	
	/**
	 * Enter submits exactly like the button, and not while the button is disabled, and reports
	 * whether a request was sent.
	 */
	@Override
	public boolean enterKeyDown()
	{
		super.enterKeyDown();	
		return bn.isEnabled() && register();
	}
	

	/**
	 * Fields are cleared only after a successful registration, so a user who leaves partway keeps
	 * their entries.
	 */
	public void onStop() {
		super.onStop();
		Logger.getLogger().d("onStop");
		if (bFinishSuccess) {
			editEmail.setText("");
			editUsername.setText("");
			editDeviceID.setText("");
			editPasswd.setText("");
			editPasswdAgain.setText("");
			editVerifycode.setText("");		
			bFinishSuccess = false;
		}
	}


	/**
	 * UI work runs only while attached, because getString needs an attached fragment and context
	 * is cast to MainActivity. bFinishSuccess is set in either case so a later onStop still clears
	 * the form.
	 */
	public void handleResponeSuccess(Map<String, Object> responseMap) {		
		if (getActivity() != null) {
			super.handleResponeSuccess(responseMap);
			bn.setEnabled(true);
			bn.setProgress(ConstValue.PROCESS_INIT);
			Toast.makeText(context, getString(R.string.register_success), Toast.LENGTH_LONG).show();
			((MainActivity)context).registerSuccess();
		}
		bFinishSuccess = true;
	}
	
    public void handleResponeFailed(int ResultCode)
    {
		if(getActivity() != null)
        {
        	// Code 17 shows only the verify-code field, moves the button below it and relabels it.
        	// The earlier entries stay in the hidden fields and are sent again together with the
        	// code on the next submit.
        	if( 17 == ResultCode) {
                //show the verify code layout
        		this.verifyCodeLayout.setVisibility(LinearLayout.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bn.getLayoutParams();
                lp.addRule(RelativeLayout.BELOW, R.id.verifyCode_register_l);
                bn.setLayoutParams(lp);

                //hide all layouts except the verify code layout
                this.emailLayout.setVisibility(LinearLayout.GONE);
                this.usernameLayout.setVisibility(LinearLayout.GONE);
                this.passwdLayout.setVisibility(LinearLayout.GONE);
                this.passwdAgainLayout.setVisibility(LinearLayout.GONE);
                this.deviceIDLayout.setVisibility(LinearLayout.GONE);
                bn.setText(this.getString(R.string.commit));
			}else {
	        	// Any other code restores the normal form: the button goes back below the
	        	// confirmation field, the verify code is hidden, and the base class handles the
	        	// error.
	        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bn.getLayoutParams();
	        	lp.addRule(RelativeLayout.BELOW, R.id.password_again_register_l);
	        	this.verifyCodeLayout.setVisibility(LinearLayout.GONE);
	            //hide the email layout
				this.emailLayout.setVisibility(LinearLayout.GONE);
				this.usernameLayout.setVisibility(LinearLayout.VISIBLE);
				this.passwdLayout.setVisibility(LinearLayout.VISIBLE);
				this.passwdAgainLayout.setVisibility(LinearLayout.VISIBLE);
				this.deviceIDLayout.setVisibility(LinearLayout.VISIBLE);
	        	super.handleResponeFailed(ResultCode);
			}
			// The verify code is cleared in both branches so a stale code is never resent, and the
			// button is re-enabled for another attempt.
			editVerifycode.setText("");
			bn.setEnabled(true);
			bn.setProgress(ConstValue.PROCESS_INIT);
        }
    }
    
}
