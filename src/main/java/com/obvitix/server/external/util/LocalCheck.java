package com.obvitix.server.external.util;

import com.obvitix.server.external.data.CheckResult;

/**
 * Local input checks. A CheckResult code of 1 means passed.
 */
public class LocalCheck {
	
	/**
	 * Returns 0 for a mobile number and 1 for anything else, such as an email or a name. text must
	 * not be null.
	 */
	public static int getLogInType(String text) {
		int type = 0;
		if(text.matches("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[5,7]))\\d{8}$")) { //parse string for mobile phone
			type = 0;
		} else {
			type = 1;
		}
		return type;
	}
	
	public static int checkPasswordLevelNative(String password){
		int level = 0;
		return level;
	}
	

	/**
	 * Validates an input value locally for the given field id;
	 * sInputDependence is the value a confirmation field must equal.
	 */
	public static CheckResult Check(String sInput, int fieldid, String sInputDependence) {
		CheckResult result = new CheckResult();
		result.setText(sInput);
		// The code stays 1 on a pass. The failure codes are: 2 account, 3 password or empty
		// confirmation, 4 mismatch, 5 field 6, 6 field 7.
		result.setCode(1);
		
		switch (fieldid) {
		case 1:
		case 2:
			// An email, a mobile number or any string of 3 to 15 characters passes. For example,
			// "ab" fails with 2.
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
				result.setCode(2);
			}
			break;
		
		case 3:
		case 4:
			if(sInput!=null&& !sInput.equals("")){
				if( sInput.length() >= 6 && sInput.length() <= 18){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(3);
			}
			break;
			
		case 5:
			if(sInput!=null&& !sInput.equals("")){
				// A null sInputDependence with a non-empty input gives code 4.
				if(sInput.equals(sInputDependence)){
					result.setPass(true);
				} else {
					result.setCode(4);
				}
			} else {
				result.setCode(3);
			}
			break;
			
		case 6:
			if(sInput!=null&& !sInput.equals("")){
				if( sInput.length() >= 4 && sInput.length() <= 6){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(5);
			}
			break;
			
		case 7:
			// The length bound also rejects the empty string, so no separate empty check is
			// needed.
			if(sInput != null && sInput.length() >= 3 
					&& sInput.length() <= 15){
				result.setPass(true);
			}
			if(!result.isPass()) {
				result.setCode(6);
			}
			break;
			
		case 26:
			if(sInput!=null&& !sInput.equals("")){
				if(sInput.matches("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[5,7]))\\d{8}$")){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(2);
			}
			break;
			
		case 27:
			if(sInput!=null&& !sInput.equals("")){
				if(sInput.matches("^\\w+(\\.\\w+)*@\\w+(\\.\\w+)+")){
					result.setPass(true);
				}
			}
			if(!result.isPass()) {
				result.setCode(2);
			}
			break;
			
		// Unknown field ids always pass with code 1.
		default:
			result.setPass(true);
		}

		return result;
	}
}
