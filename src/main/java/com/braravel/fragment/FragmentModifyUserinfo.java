/*
 * Holds the account-editing screen, with tabs for password, user name and e-mail. Each tab shows
 * only its own input fields and sets currentOperationType, which then chooses the validation in
 * isDataFormatValid and the request map built in messagecommit. Before login only a password reset
 * is offered, using device ID, user name and new password. An e-mail change takes two sends of
 * ModifyEmailReq, the second adding the verify code. The response handlers move between these
 * steps. After a successful password or user-name change, savePassword updates the remembered
 * credentials in the default SharedPreferences.
 */
package com.braravel.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.braravel.R;
import com.braravel.custom.AutoCompleteEditView;
import com.braravel.data.DataModel;
import com.braravel.data.StatusMachine;
import com.braravel.service.ConstValue;
import com.braravel.until.AesEncrypt;
import com.braravel.until.CheckValidity;
import com.braravel.until.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FragmentModifyUserinfo extends BaseFragmentWithResponse implements
		View.OnClickListener {
	/**
	 * The first four constants match what the tabs select. GetVerifyCode, the second e-mail step,
	 * is reached only from the response handlers.
	 */
	enum OperationType{
		ResetPasswd,
		ModifyPasswd,
		ModifyUserName,
		ModifyEmail,
		GetVerifyCode;
	}

	private ActionProcessButton bnCommit;
	private AutoCompleteEditView editUsername;
	private AutoCompleteEditView editPasswd;
	private AutoCompleteEditView editOldPasswd;
	private AutoCompleteEditView editNewPasswd;
	private AutoCompleteEditView editPasswdAgain;
	private AutoCompleteEditView editNewUsername;
	private AutoCompleteEditView editEmail;
	private AutoCompleteEditView editDeviceID;
	private AutoCompleteEditView editVerifyCode;
	/**
	 * Written by tab clicks and the response handlers. Read by validation, commit and both
	 * response handlers.
	 */
	private OperationType currentOperationType;
	TextView tabPassword;
	TextView tabUsername;
	TextView tabViewEmail;
	/**
	 * The tab clicked last. Null marks a freshly created view, so onStart selects the password tab
	 * once.
	 */
	View lastTabPos;
	final String EncryptKey = "ENCRYPT_KEY_PLACEHOLDER";
	/**
	 * LastUsername and Usernames are preference keys. savePassword also uses each user name itself
	 * as the key for that user's encrypted password.
	 */
	final String LastUsername = "LastUsernameLoginSuccessfully";
	final String Usernames = "UsernamesLoginSuccessfully";
	/**
	 * Set by any successful response so that onStop clears the form, user name included.
	 */
	boolean bFinishSuccess = false;
	/**
	 * Filled in messagecommit and read in savePassword and the success handler. An empty
	 * strCommintUserName tells savePassword the user name did not change.
	 */
	String strCommintUserName = "";
	String strCommintPassword = "";
	public FragmentModifyUserinfo(Context context) {
		super(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bFinishSuccess = false;
		lastTabPos = null;
		View v = inflater.inflate(R.layout.fragment_modify_userinfo,container, false);
		bnCommit = (ActionProcessButton) v.findViewById(R.id.commit_passwd);
		bnCommit.setOnClickListener(this);
		tabPassword = (TextView) v.findViewById(R.id.text_password_tab);
		tabPassword.setOnClickListener(this);
		tabUsername = (TextView) v.findViewById(R.id.text_user_tab);
		tabUsername.setOnClickListener(this);
		tabViewEmail = (TextView) v.findViewById(R.id.text_email_tab);
		tabViewEmail.setOnClickListener(this);
		
		editVerifyCode = (AutoCompleteEditView) v.findViewById(R.id.verify_code_passwd);
		editVerifyCode.setAdapterString(null, null,null);
		editUsername = (AutoCompleteEditView) v.findViewById(R.id.username_passwd);
		// Accepts 1 to 58 letters, digits or underscores. The new-username field uses the same
		// rule.
		editUsername.setAdapterString("^[a-zA-Z0-9_]{1,58}$", getString(R.string.username_format_error), null,getString(R.string.username_placeHolder));
		editOldPasswd = (AutoCompleteEditView) v.findViewById(R.id.old_password_passwd);
		// Accepts 8 to 36 characters with no whitespace and none from the excluded character
		// range. The same rule is used for the new password and the current password.
		editOldPasswd.setAdapterString("^[^\\u4e00-\\uf9a5\\s]{8,36}$", getString(R.string.passwd_placeHolder), null,getString(R.string.oldpasswd_placeHolder));
		editNewPasswd = (AutoCompleteEditView) v.findViewById(R.id.new_password_passwd);
		editNewPasswd.setAdapterString("^[^\\u4e00-\\uf9a5\\s]{8,36}$", getString(R.string.passwd_placeHolder), null,getString(R.string.passwd_placeHolder));
		editPasswdAgain = (AutoCompleteEditView) v.findViewById(R.id.password_again_passwd);
		editPasswdAgain.setAdapterString(null, null,null);
		editNewUsername = (AutoCompleteEditView) v.findViewById(R.id.new_username_passwd);
		editNewUsername.setAdapterString("^[a-zA-Z0-9_]{1,58}$", getString(R.string.username_format_error), null,getString(R.string.username_placeHolder));
		editEmail = (AutoCompleteEditView) v.findViewById(R.id.email_passwd);
		editEmail.setAdapterString("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*", getString(R.string.email_format_error), ConstValue.EMAIL_SUFFIX_SET,getString(R.string.email_placeHolder));
		editDeviceID = (AutoCompleteEditView) v.findViewById(R.id.deviceid_passwd);
		// Accepts 1 to 36 letters, digits or underscores.
		editDeviceID.setAdapterString("^[a-zA-Z0-9_]{1,36}$", getString(R.string.device_ID_placeHolder), null,getString(R.string.device_ID_placeHolder));
		editPasswd = (AutoCompleteEditView) v.findViewById(R.id.password_passwd);
		editPasswd.setAdapterString("^[^\\u4e00-\\uf9a5\\s]{8,36}$", getString(R.string.passwd_placeHolder), null,getString(R.string.passwd_placeHolder));
		// Only the last field of a form, password-again or verify code, triggers the enter-key
		// action.
		editPasswdAgain.setOnEditorActionListener(onEditorActionListener);
		editVerifyCode.setOnEditorActionListener(onEditorActionListener);
		
		return v;
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs only for a new view, so returning from onStop keeps the tab that was open.
		if(lastTabPos == null){
			// Shown for display only. It is filled from DataModel below.
			editUsername.setEnabled(false);
			if(isForgetPasswd()){
				tabUsername.setVisibility(View.GONE);
				tabViewEmail.setVisibility(View.GONE);
				tabPassword.setText(R.string.reset_password);
			}else{
				tabUsername.setVisibility(View.VISIBLE);
				tabViewEmail.setVisibility(View.VISIBLE);
				tabPassword.setText(R.string.modify_password);
			}
			// Also sets lastTabPos, so this block does not run again for this view.
			onClick(tabPassword);
		}
		String username = DataModel.getInstance().getUserName();
		if((username != null) && (0 < username.length())){
			editUsername.setText(username);
		}
	}
	
	// Not logged in yet: the password can only be reset, not modified
	boolean isForgetPasswd(){
		return (StatusMachine.getStatus().ordinal() < StatusMachine.LOGIN_SUCCESS.ordinal());
	}
	@Override
	public boolean enterKeyDown(){
		super.enterKeyDown();
		return bnCommit.isEnabled() && messagecommit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_password_tab:
			editVerifyCode.setVisibility(View.GONE);
			editPasswd.setVisibility(View.GONE);
			editNewPasswd.setVisibility(View.VISIBLE);
			editPasswdAgain.setVisibility(View.VISIBLE);
			if(!isForgetPasswd()){
				editUsername.setVisibility(View.VISIBLE);
				editOldPasswd.setVisibility(View.VISIBLE);
				editNewUsername.setVisibility(View.GONE);
				editEmail.setVisibility(View.GONE);
				editDeviceID.setVisibility(View.GONE);
				currentOperationType = OperationType.ModifyPasswd;
				editPasswdAgain.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}else{
				// Reset mode: no login yet, so the account is named by new username plus device ID
				// instead of the current user name and old password.
				editUsername.setVisibility(View.GONE);
				editOldPasswd.setVisibility(View.GONE);
				editEmail.setVisibility(View.GONE);
				editNewUsername.setVisibility(View.VISIBLE);
				editDeviceID.setVisibility(View.VISIBLE);
				currentOperationType = OperationType.ResetPasswd;
				editPasswdAgain.setImeOptions(editNewPasswd.getImeOptions());
			}
			// Any switch to the password tab clears the typed values; editUsername is never
			// cleared here.
			restEdit();
			break;
		case R.id.text_user_tab:
			editVerifyCode.setVisibility(View.GONE);
			editNewPasswd.setVisibility(View.GONE);
			editPasswdAgain.setVisibility(View.GONE);
			editDeviceID.setVisibility(View.GONE);
			editEmail.setVisibility(View.GONE);
			editDeviceID.setVisibility(View.GONE);
			editOldPasswd.setVisibility(View.GONE);
			editNewUsername.setVisibility(View.VISIBLE);
			editUsername.setVisibility(View.VISIBLE);
			editPasswd.setVisibility(View.VISIBLE);
			currentOperationType = OperationType.ModifyUserName;
			restEdit();
			break;
		case R.id.text_email_tab:
			// In the verify step only the code field is shown. Otherwise the e-mail form is shown
			// and the step becomes ModifyEmail, so a click here never leaves the verify step.
			if(currentOperationType == OperationType.GetVerifyCode){
				editVerifyCode.setVisibility(View.VISIBLE);
				editPasswd.setVisibility(View.GONE);
				editNewPasswd.setVisibility(View.GONE);
				editPasswdAgain.setVisibility(View.GONE);
				editDeviceID.setVisibility(View.GONE);
				editEmail.setVisibility(View.GONE);
				editDeviceID.setVisibility(View.GONE);
				editUsername.setVisibility(View.GONE);
				editOldPasswd.setVisibility(View.GONE);
				editNewUsername.setVisibility(View.GONE);
			}else{
				editVerifyCode.setVisibility(View.GONE);
				editNewPasswd.setVisibility(View.GONE);
				editPasswdAgain.setVisibility(View.GONE);
				editDeviceID.setVisibility(View.GONE);
				editNewUsername.setVisibility(View.GONE);
				editDeviceID.setVisibility(View.GONE);
				editOldPasswd.setVisibility(View.GONE);
				editUsername.setVisibility(View.VISIBLE);
				editPasswd.setVisibility(View.VISIBLE);
				editEmail.setVisibility(View.VISIBLE);
				currentOperationType = OperationType.ModifyEmail;
			}
			// Clears only when arriving from another tab. The response handlers click this tab
			// while it is already selected, so the e-mail and password typed for step one stay for
			// the verify step.
			if(!lastTabPos.equals(v)){
				restEdit();
			}
			break;
		case R.id.commit_passwd: {
			messagecommit();
			break;
		}
		default:
			break;
		}
		
		// The commit button is not a tab, so only tab clicks move the selected highlight.
		if(R.id.commit_passwd != v.getId()){
			if(lastTabPos != null){
				lastTabPos.setSelected(false);
			}
			v.setSelected(true);
			lastTabPos = v;
		}
	}
	
	boolean messagecommit() {
		boolean success = false;
		if (isDataFormatValid()) {
			Logger.getLogger().d("currentOperationType is " + currentOperationType);
			HashMap<String, Object> commitMap = new HashMap<String, Object>();
			// Before login the reset request is always sent, whatever the operation type.
			if(isForgetPasswd()){
				commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_ResetAccountReq));
				commitMap.put("DeviceID", editDeviceID.getText().toString());
				commitMap.put("NewPassword", editNewPasswd.getText().toString());
				commitMap.put("User", editNewUsername.getText().toString());
			}else{
				if(currentOperationType == OperationType.ModifyPasswd){
					commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_UserModifyPasswordReq));
					commitMap.put("User", editUsername.getText().toString());
					commitMap.put("OldPassword", editOldPasswd.getText().toString());
					commitMap.put("NewPassword", editNewPasswd.getText().toString());
					strCommintPassword = editNewPasswd.getText().toString();
					strCommintUserName = "";
				}else if (currentOperationType == OperationType.ModifyUserName){
					commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_ModifyUsernameReq));
					commitMap.put("Token", DataModel.getInstance().getToken());
					commitMap.put("Password", editPasswd.getText().toString());
					commitMap.put("User", editNewUsername.getText().toString());
					strCommintPassword = editPasswd.getText().toString();
					strCommintUserName = editNewUsername.getText().toString();
				}else{ 
					commitMap.put("MessageID", Integer.toString(ConstValue.MSGID_ModifyEmailReq));
					commitMap.put("Token", DataModel.getInstance().getToken());
					commitMap.put("Password", editPasswd.getText().toString());
					commitMap.put("Email", editEmail.getText().toString());
					if(currentOperationType == OperationType.GetVerifyCode){
						commitMap.put("VerifyCode", editVerifyCode.getText().toString());
					}else{
						commitMap.put("VerifyCode", "");
					}
					
					strCommintPassword = editPasswd.getText().toString();
					strCommintUserName = editNewUsername.getText().toString();
				}
			}
			sendMessage(commitMap);
			bnCommit.setProgress(ConstValue.PROCESS_RUN);
			bnCommit.setEnabled(false);
			success = true;
		}
		return success;
	}
	
	/**
	 * Clears every input except editUsername. setSelection(0) puts the cursor back at the start of
	 * each emptied field.
	 */
	private void restEdit(){
		editPasswd.setText("");
		editPasswd.setSelection(0);
		editOldPasswd.setText("");
		editOldPasswd.setSelection(0);
		editNewPasswd.setText("");
		editNewPasswd.setSelection(0);
		editPasswdAgain.setText("");
		editPasswdAgain.setSelection(0);
		editNewUsername.setText("");
		editNewUsername.setSelection(0);
		editEmail.setText("");
		editEmail.setSelection(0);
		editDeviceID.setText("");
		editDeviceID.setSelection(0);
		editVerifyCode.setText("");
		editVerifyCode.setSelection(0);
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart fills the user name again from DataModel after this clears it.
		if (bFinishSuccess) {
			restEdit();
			editUsername.setText("");
			bFinishSuccess = false;
		}

	}

	/**
	 * Stores data only when the login_remember_passwd preference is true; the commit itself always
	 * runs. Any exception is printed and ignored.
	 */
	public void savePassword() {
		try {
			SharedPreferences sPreference = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = sPreference.edit();
			Set<String> stringSet = sPreference.getStringSet(Usernames,
					null);
			if (null == stringSet) {
				stringSet = new HashSet<String>();
			}
			boolean bRememberPassword = sPreference.getBoolean(
					"login_remember_passwd", false);
			if (bRememberPassword) {
				String userName;
				// For a new user name, the old name is taken out of the saved set and its password
				// entry is removed, then the new name is added. Example: renaming a to b leaves b
				// in the set, LastUsername = b, and the key b holding the encrypted new password.
				if(strCommintUserName.length() > 0){
					stringSet.remove(DataModel.getInstance().getUserName());
					editor.remove(DataModel.getInstance().getUserName());
					userName = strCommintUserName;
					stringSet.add(strCommintUserName);
					editor.putStringSet(Usernames, stringSet);
				}else{
					userName = DataModel.getInstance().getUserName();
				}
				
				editor.putString(LastUsername,userName);
				editor.putString(userName,
						AesEncrypt.encrypt(EncryptKey,strCommintPassword));
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleResponeSuccess(Map<String, Object> map) {
		super.handleResponeSuccess(map);
		// Set before the switch, so a successful e-mail step also clears the form on stop.
		bFinishSuccess = true;
		switch (currentOperationType) {
		case ResetPasswd:
			if (getActivity() != null) {
				Toast.makeText(
						getActivity(),
						getString(R.string.reset_password_success),
						Toast.LENGTH_LONG).show();
			}
			break;
		case ModifyPasswd:
			if (getActivity() != null) {
				Toast.makeText(
						getActivity(),
						getString(R.string.modify_password_success),
						Toast.LENGTH_LONG).show();
			}
			savePassword();
			strCommintPassword = "";
			break;
		case ModifyUserName:
			if (getActivity() != null) {
				Toast.makeText(
						getActivity(),
						getString(R.string.modify_username_success),
						Toast.LENGTH_LONG).show();
			}
			// Must come before updataUserInfo, because savePassword reads the old user name from
			// DataModel to remove its entries.
			savePassword();
			Map<String, Object> userMap =  new HashMap<String, Object>();
			userMap.put("User", strCommintUserName);
			DataModel.getInstance().updataUserInfo(userMap);
			editUsername.setText(strCommintUserName);
			strCommintUserName = "";
			strCommintPassword = "";
			break;
		case ModifyEmail:
			if (getActivity() != null) {
				Toast.makeText(
						getActivity(),
						getString(R.string.get_verify_code_success),
						Toast.LENGTH_LONG).show();
			}
			// The first e-mail step worked: the tab now shows only the verify-code field.
			currentOperationType = OperationType.GetVerifyCode;
			onClick(tabViewEmail);
			break;
		case GetVerifyCode:
			if (getActivity() != null) {
				Toast.makeText(
						getActivity(),
						getString(R.string.modify_email_success),
						Toast.LENGTH_LONG).show();
			}
			// The verify step succeeded: the e-mail form returns, and restEdit below clears it.
			currentOperationType = OperationType.ModifyEmail;
			onClick(tabViewEmail);
			break;
		default:
			break;
		}
		// The verify-code step sends the e-mail and password again, so they are kept for it.
		if (currentOperationType != OperationType.GetVerifyCode) {
			restEdit();
		}
		bnCommit.setEnabled(true);
		bnCommit.setProgress(ConstValue.PROCESS_INIT);
	
	}

	/**
	 * Each compound &= evaluates its right side, so every isCheckOK call runs even after one
	 * fails. All format failures share one toast, and the password mismatch has its own.
	 */
	boolean isDataFormatValid() {
		boolean bRet = true;
		boolean bvalueErr = false;
		switch (currentOperationType) {
		case ResetPasswd:
		case ModifyPasswd:
			// ResetPasswd and ModifyPasswd share this case, and login state, not the operation
			// type, picks which fields are checked.
			if(isForgetPasswd()){
				bRet &= editNewUsername.isCheckOK();
				bRet &= editDeviceID.isCheckOK();
				bRet &= editNewPasswd.isCheckOK();
				if(!bRet){
					bvalueErr = true;
				}
			}else{
				bRet &= editNewPasswd.isCheckOK();
				bRet &= editOldPasswd.isCheckOK();
				if(!bRet){
					bvalueErr = true;
				}
			}			
			// The match is checked only after the formats pass, so at most one toast appears.
			if(bRet){
				if(!isTwoInputsConsistent()){
					Toast.makeText(
							context,
							getString(R.string.two_inputs_are_not_consistent),
							Toast.LENGTH_LONG).show();
					bRet = false;
				}
			}			
			break;
		case ModifyUserName:
			bRet &= editNewUsername.isCheckOK();
			bRet &= editPasswd.isCheckOK();
			if(!bRet){
				bvalueErr = true;
			}
			break;
		case ModifyEmail:
			bRet &= editEmail.isCheckOK();
			bRet &= editPasswd.isCheckOK();
			if(!bRet){
				bvalueErr = true;
			}
			break;
		case GetVerifyCode:
			if (!CheckValidity.isVerifyCodeLengthValid(context,editVerifyCode.getText().toString())) {
				bRet = false;
			}
			break;
		default:
			break;
		}
		if (bvalueErr) {
			Toast.makeText(context,
					getString(R.string.format_error),
					Toast.LENGTH_LONG).show();
		}
		return bRet;
	}
	
	boolean isTwoInputsConsistent(){
		// An exact, case-sensitive comparison of the two new-password fields.
		return (editNewPasswd.getText().toString().equals(editPasswdAgain.getText().toString()));
	}

	@Override
	public void handleResponeFailed(int errno) {
		super.handleResponeFailed(errno);
		switch (currentOperationType) {
		case ModifyEmail:
			// Errno 17 moves to the verify-code step in the same way a success does.
			if (17 == errno) {
				currentOperationType = OperationType.GetVerifyCode;
				onClick(tabViewEmail);
			}
			break;
		// A failed code returns to the e-mail form. The code field is cleared, while the e-mail
		// and password stay because the tab is already selected.
		case GetVerifyCode:
			currentOperationType = OperationType.ModifyEmail;
			editVerifyCode.setText("");
			onClick(tabViewEmail);
			break;
		default:
			break;
		}
		// Re-enabled after any failure so the user can try again.
		bnCommit.setEnabled(true);
		bnCommit.setProgress(ConstValue.PROCESS_INIT);
		
	}
}
