/*
 * Validates login input on the device before it is sent. getLogInType tells a mobile number apart
 * from any other account text. Check applies a per-field rule and returns a CheckResult carrying
 * the input, a pass flag and a LOCAL_CHECK code.
 */
package com.obvitix.server.external.util;

import com.obvitix.server.external.constants.Constants;
import com.obvitix.server.external.data.CheckResult;

public class LocalCheck {
	
	public static int getLogInType(String text) {
		int type = 0;
		// Eleven digits with a listed mobile prefix, e.g. 13812345678, gives 0; anything else,
		// including an empty string, gives 1; text must not be null.
		if(text.matches("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[5,7]))\\d{8}$")) { //parse string for mobile phone
			type = 0;
		} else {
			type = 1;
		}
		return type;
	}
	
	public static int checkPasswordLevelNative(String password){
		return Constants.LEWA_PASSWORD_LOW_LEVEL;
	}
	

	/**
	 * Validates an input value locally for the given field id;
	 * sInputDependence is the value a confirmation field must equal.
	 */
	public static CheckResult Check(String sInput, int fieldid, String sInputDependence) {
		CheckResult result = new CheckResult();
		result.setText(sInput);
		// The code starts as success and is overwritten only on failure; pass becomes true only in
		// a matching branch.
		result.setCode(Constants.LOCAL_CHECK_SUCCESS);
		
		switch (fieldid) {
		case Constants.FIELD_ID_ACCOUNT:
		case Constants.FIELD_ID_NEW_ACCOUNT:
			if(sInput != null && !sInput.equals("")){
				if(sInput.matches("^\\w+(\\.\\w+)*@\\w+(\\.\\w+)+")){
					result.setPass(true);
				} else if(sInput.matches("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[5,7]))\\d{8}$")){
					result.setPass(true);
				} else if(sInput != null && sInput.length() >= 3 && sInput.length() <= 15){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(Constants.LOCAL_CHECK_ACCOUNT_ERROR);
			}
			break;
		
		case Constants.FIELD_ID_PASSWORD:
		case Constants.FIELD_ID_NEW_PASSWORD:
			if(sInput!=null&& !sInput.equals("")){
				if( sInput.length() >= 6 && sInput.length() <= 18){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(Constants.LOCAL_CHECK_PASSWORD_ERROR);
			}
			break;
			
		case Constants.FIELD_ID_CONFIRM_PASSWORD:
			if(sInput!=null&& !sInput.equals("")){
				// An empty confirmation reports the password error rather than the confirm error;
				// a null sInputDependence never matches.
				if(sInput.equals(sInputDependence)){
					result.setPass(true);
				} else {
					result.setCode(Constants.LOCAL_CHECK_CONFIRM_PASSWORD_ERROR);
				}
			} else {
				result.setCode(Constants.LOCAL_CHECK_PASSWORD_ERROR);
			}
			break;
			
		case Constants.FIELD_ID_CODE:
			if(sInput!=null&& !sInput.equals("")){
				if( sInput.length() >= 4 && sInput.length() <= 6){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(Constants.LOCAL_CHECK_VERIFY_CODE_ERROR);
			}
			break;
			
		case Constants.FIELD_ID_NICKNAME:
			// The length range already rejects an empty nickname, so no separate empty check is
			// needed; null fails.
			if(sInput != null && sInput.length() >= 3 
					&& sInput.length() <= 15){
				result.setPass(true);
			}
			if(!result.isPass()) {
				result.setCode(Constants.LOCAL_CHECK_NICKNAME_ERROR);
			}
			break;
			
		case Constants.FIELD_ID_PHONE_ACCOUNT:
			if(sInput!=null&& !sInput.equals("")){
				if(sInput.matches("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[5,7]))\\d{8}$")){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(Constants.LOCAL_CHECK_ACCOUNT_ERROR);
			}
			break;
			
		case Constants.FIELD_ID_EMAIL_ACCOUNT:
			if(sInput!=null&& !sInput.equals("")){
				if(sInput.matches("^\\w+(\\.\\w+)*@\\w+(\\.\\w+)+")){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(Constants.LOCAL_CHECK_ACCOUNT_ERROR);
			}
			break;
			
		default:
			// Field ids without a rule pass with the success code.
			result.setPass(true);
		}

		return result;
	}
}
