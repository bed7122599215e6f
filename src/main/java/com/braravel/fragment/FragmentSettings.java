/*
 * Shows the settings screen from setup_page and keeps the remember-password and auto-login
 * checkboxes in step. Turning auto-login on forces remember-password on; turning remember-password
 * off also turns auto-login off and wipes the stored user names. The change listener is registered
 * in onResume and removed in onPause, so this coupling runs only while the screen is visible.
 * Auto-connect is enabled only when the data model reports the initial connect state and the test
 * flag is false.
 */
package com.braravel.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.braravel.R;
import com.braravel.data.DataModel;
import com.braravel.data.DataValueSet;

import java.util.Set;

public class FragmentSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * These final String fields are initialised with literals, which makes them constant
     * expressions; that is what lets setSummary use them as case labels.
     */
    final String REMEMBER_PASSWD = "login_remember_passwd"; 
    final String AUTOLOGIN = "login_autologin";
    final String AUTOCONNECT = "connect_autoconnect";
    final String LastUsername = "LastUsernameLoginSuccessfully" ;
    final String Usernames = "UsernamesLoginSuccessfully";
    
    Preference mVersion;
    CheckBoxPreference autologinPreference;
    CheckBoxPreference rememberPreference;
    CheckBoxPreference autoConnectPreference;
    SharedPreferences sPreference;
    SharedPreferences.Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setup_page);	
		autologinPreference = (CheckBoxPreference)getPreferenceScreen().
	    		      findPreference(AUTOLOGIN);
		rememberPreference = (CheckBoxPreference)getPreferenceScreen().
			      findPreference(REMEMBER_PASSWD);
		autoConnectPreference = (CheckBoxPreference)getPreferenceScreen().
			      findPreference(AUTOCONNECT);
		mVersion = (Preference)getPreferenceScreen().
			      findPreference("Version");
		mVersion.setTitle(getString(R.string.software_version)
				+ DataModel.getInstance().strVersion);
    	if ( DataValueSet.IMAGE_LEVEL_CONNECT_INIT == DataModel.getInstance().iConnnectState 
    			&&  false == DataModel.getInstance().bIstTest) {
			autoConnectPreference.setEnabled(true);
		}else {
			autoConnectPreference.setEnabled(false);
		}	
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		setSummary(key);
	}
	
	/**
	 * Only AUTOLOGIN and REMEMBER_PASSWD are handled, and other keys fall through. Calling
	 * setChecked here fires a further change event: unchecking remember-password sets auto-login
	 * to false, which re-enters with AUTOLOGIN and blanks LastUsername again.
	 */
	public void setSummary(String key) {
	     switch (key) {
	       case AUTOLOGIN:
	    	   if (autologinPreference.isChecked())
				    	rememberPreference.setChecked(true);
	    	   else {
			    	// Turning auto-login off blanks the last user name that logged in
			    	// successfully.
			    	sPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
			        editor = sPreference.edit();
					editor.putString(LastUsername, "");
					editor.commit();
	    	   }
	         break;	  
	       case REMEMBER_PASSWD:
		        if ( !rememberPreference.isChecked() ) {
			        autologinPreference.setChecked(false);
			        sPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
			        editor = sPreference.edit();
					editor.putString(LastUsername, "");
					// Each name in the saved set is also the key of its own entry, so every one is
					// removed before the set itself; a null set means nothing was stored.
					Set<String> set = sPreference.getStringSet(Usernames, null);
					if (set != null) {
						for (String username : set) {
							editor.remove(username);
						}
						editor.remove(Usernames);
					}
					editor.commit();
				}
	    	 break;
	     }
	 }
	 

     @Override
     public void onResume() {
         super.onResume();
         // Registered here and unregistered in onPause, so changes made while the screen is paused
         // never reach setSummary.
         getPreferenceManager().getSharedPreferences()
                 .registerOnSharedPreferenceChangeListener(this);
     }

     @Override
     public void onPause() {
         getPreferenceManager().getSharedPreferences()
                 .unregisterOnSharedPreferenceChangeListener(this);
         super.onPause();
     }
	
}
