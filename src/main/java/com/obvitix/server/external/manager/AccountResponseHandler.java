/*
 * Reports an account call's outcome by function name: fail with a code, or success.
 */
package com.obvitix.server.external.manager;

import com.obvitix.server.external.data.LewaCallBackResult;

public interface  AccountResponseHandler {
	
	public void fail(String function, int code, LewaCallBackResult object);
	
	public void success(String function, LewaCallBackResult object);

	
}
