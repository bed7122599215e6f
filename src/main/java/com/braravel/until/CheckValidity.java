package com.braravel.until;

import android.content.Context;
import android.widget.Toast;

import com.braravel.R;

/**
 * Length checks for form input. A failed check returns false and, when a context is given, shows a
 * long toast.
 */
public class CheckValidity {

	/**
	 * The maxima below are counted in encoded bytes, not characters.
	 */
	public static final int USERNAME_MAXIMAL_LENGTH=72;
	public static final int PASSWORD_MINIMAL_LENGTH=8;
	public static final int PASSWORD_MAXIMAL_LENGTH=36;
	public static final int DEVICE_ID_MAXINAL_LENGTH=36;
	public static final int DEVICE_NAME_MAXINAL_LENGTH=72;
	public static final int CLIENT_ID_MAXINAL_LENGTH=36;
	public static final int CLIENT_NAME_MAXINAL_LENGTH=72;	
	public static final int EMAIL_MAXIMAL_LENGTH=72;
	public static final int PAY_CODE_MAXINAL_LENGTH=36;
	public static final int VERIFY_CODE_MAXINAL_LENGTH=10;
	public static final int TOKEN_MAXINAL_LENGTH=36;
	
	/**
	 * @param context
	 * @param checkedString
	 * @param maxLengthOfBytes
	 * @param labelStringId
	 * @param objects optional minimal length
	 * @return
	 * Check parameter length  
	 */
	public static boolean isParametersLengthValid(Context context, String checkedString, int maxLengthOfBytes, int labelStringId, Object...objects){
		// A null checkedString throws a NullPointerException.
		boolean isValid=true;
		
		// objects[0] must be an Integer minimum counted in characters. When given, it replaces the
		// empty check, so a minimum of 0 accepts an empty string.
		if(objects.length>0){
			if(checkedString.length()<(Integer)objects[0]){
				String message;
				if(context!=null){
					message = context.getString(R.string.length_is_too_short);
					message = String.format(message, context.getString(labelStringId), 
							objects[0]
							);
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
				isValid = false;
				// Returning here means a call shows at most one toast.
				return isValid;
			}
		}else if(checkedString.length()<=0){
			String message;
			if(context!=null){
				message = context.getString(R.string.length_is_zero);
				message = String.format(message, context.getString(labelStringId));
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			isValid = false;
			return isValid;
		}

		// getBytes() uses the default charset, UTF-8 on Android. So "é" counts as 2 bytes and a
		// CJK character as 3. With the 36-byte password limit, twelve CJK characters pass and
		// thirteen (39 bytes) fail.
		byte[] utfBytes= checkedString.getBytes();	
		if(utfBytes.length>maxLengthOfBytes){
			String message;
			if(context!=null){
				message=context.getString(R.string.length_is_too_long);
				message=String.format(message, context.getString(labelStringId), maxLengthOfBytes);
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			isValid = false;
		}
		return isValid;	
	}
	
	/**
	 * @param context
	 * @param username
	 * @return
	 * Check the validity of email length 
	 */
	public static boolean isEmailLengthValid(Context context, String username){
		boolean isValid=true;
		// No minimum is passed, so an empty value fails.
		isValid = isParametersLengthValid(context,username,EMAIL_MAXIMAL_LENGTH,R.string.email);		
		return isValid;
	}

	/**
	 * @param context
	 * @param username
	 * @return
	 * Check the validity of username length 
	 */
	public static boolean isUsernameLengthValid(Context context, String username){
		boolean isValid=true;
		isValid = isParametersLengthValid(context,username,USERNAME_MAXIMAL_LENGTH,R.string.username);		
		return isValid;
	}

	/**
	 * @param context
	 * @param password
	 * @param objects optional minimal length
	 * @return
	 * Check the validity of password length 
	 */
	public static boolean isPasswordLengthValid(Context context, String password, Object...objects){
		boolean isValid=true;
		// Passes the optional minimum through. Without it, only an empty password is rejected at
		// the low end.
		isValid = isParametersLengthValid(context,password,PASSWORD_MAXIMAL_LENGTH,R.string.password,objects);		
		return isValid;
	}

	/**
	 * @param context
	 * @param deviceId
	 * @return
	 * Check the validity of device id length 
	 */
	public static boolean isDeviceIdLengthValid(Context context, String deviceId){
		boolean isValid=true;
		isValid = isParametersLengthValid(context,deviceId,DEVICE_ID_MAXINAL_LENGTH,R.string.device_id);		
		return isValid;
	}

	/**
	 * @param context
	 * @param deviceName
	 * @return
	 * Check the validity of device name length 
	 */
	public static boolean isDeviceNameLengthValid(Context context, String deviceName){
		boolean isValid=true;
		isValid = isParametersLengthValid(context,deviceName,DEVICE_NAME_MAXINAL_LENGTH,R.string.device_name);		
		return isValid;
	}

	/**
	 * @param context
	 * @param clientName
	 * @return
	 * Check the validity of client name length 
	 */
	public static boolean isClientNameLengthValid(Context context, String clientName){
		boolean isValid=true;
		isValid = isParametersLengthValid(context,clientName,CLIENT_NAME_MAXINAL_LENGTH,R.string.client_name);		
		return isValid;
	}

	/**
	 * @param context
	 * @param payCode
	 * @return
	 * Check the validity of payCode length 
	 */
	public static boolean isPayCodeLengthValid(Context context, String payCode){
		boolean isValid=true;
		isValid = isParametersLengthValid(context,payCode,PAY_CODE_MAXINAL_LENGTH,R.string.payCode);		
		return isValid;
	}

	/**
	 * @param context
	 * @param verifyCode
	 * @return
	 * Check the validity of verifyCode length 
	 */
	public static boolean isVerifyCodeLengthValid(Context context, String verifyCode){
		boolean isValid=true;
		isValid = isParametersLengthValid(context,verifyCode,VERIFY_CODE_MAXINAL_LENGTH,R.string.verifyCode);		
		return isValid;
	}
	

	
}
