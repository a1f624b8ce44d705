package com.obvitix.server.external.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.widget.ImageView;

import cn.trinea.android.common.util.StringUtils;

import com.obvitix.server.external.aidl.IRemoteCallBack;
import com.obvitix.server.external.data.AddressList;
import com.obvitix.server.external.data.BaseUserInfo;
import com.obvitix.server.external.data.HttpBody;
import com.obvitix.server.external.data.ImageInfo;
import com.obvitix.server.external.data.LewaAccessToken;
import com.obvitix.server.external.data.LewaCallBackResult;
import com.obvitix.server.external.data.LewaMessage;
import com.obvitix.server.external.data.LewaUserInfo;

/**
 * Handles the reply to one remote request. The constructor registers it with the manager, and
 * destroy() removes it after the first message, so each instance is single use.
 */
class RemoteCallBack extends IRemoteCallBack.Stub {
	private AccountSystemManager mAccountSystemManager = null;
	private AccountResponseHandler mResponseHandler = null;
	private boolean mFullUserInfo = false;
	private ImageView mImageView = null;
	
	protected RemoteCallBack(AccountSystemManager accountSystemManager, AccountResponseHandler responseHandler) {
		mAccountSystemManager = accountSystemManager;
		mResponseHandler = responseHandler;
		mAccountSystemManager.addRemoteCallBack(this);
	}
	
	protected void setImageView(ImageView imageView) {
		mImageView = imageView;
	}
	
	protected void setFullUserInfo(boolean full) {
		mFullUserInfo = full;
	}
	/**
	 * The message carries a function name and the string data returned
	 * by the lewa account system; it is parsed on the main thread.
	 */
	@Override
	public void callBack(LewaMessage message) throws RemoteException {
		// Both values are read on the binder thread and handed to the main thread as finals.
		final String function = message.getFunction();
		final String data = message.getStringData();
		
		// Parsing runs on the main thread because the response handler and the ImageView are
		// reached from there, and Android views must only be touched from the main thread.
		mAccountSystemManager.getMainHandler().post(new Runnable() {
			public void run() {
				parseMessage(function, data);
				// After this the manager and handler references are null, so a second message on
				// the same instance would fail.
				destroy();
			}
		});
	}
	
	/**
	 * Parses the result data and reports success or failure to the response handler.
	 */
	private void parseMessage(String sFunction, String data) {
		int iResult = -1;
		
		// The image reply only updates the view and reports neither success nor failure.
		if("setImageView".equals(sFunction)){
			setImageView(data);
		
		} else {
			HttpBody hb = new HttpBody(data);
			iResult = hb.getCode();
			iResult = getCode(sFunction, iResult, hb);

			LewaCallBackResult result = getLewaCallBackResult(sFunction, iResult, hb);
			// Only a mapped code of 0 counts as success. Codes 4 and 101 and any other server code
			// go to fail().
			if(iResult == 0) {
				mResponseHandler.success(sFunction, result);
			
			} else {
				mResponseHandler.fail(sFunction, iResult, result);
			}
		}
	}
	

	/**
	 * Maps the server code to the code reported to the caller:
	 * 6, and 4 with uid or token field errors on calls that need a login,
	 * become 101 (user is kicked); both become 0 on logout.
	 */
	private int getCode(String function, int iResult, HttpBody hb) {

		if(iResult == 6) {
			if("logoutLewaAccountSystem".equals(function)) {
				iResult = 0;
				
			} else {
				iResult = 101;
			}
			
		} else if(iResult == 4) {
			if("logoutLewaAccountSystem".equals(function)) {
				iResult = 0;
			}
			
			else if("getLewaAccountUserInfo".equals(function)
				||"getLewaAccountNickName".equals(function)
				||"getLewaAccountGender".equals(function)
				||"getLewaAccountBirthday".equals(function)
				||"getLewaAccountSignature".equals(function)
				||"getLewaAccountAddress".equals(function)
				||"getLewaAccessToken".equals(function)
				||"modifyLewaAccountPassword".equals(function)
				||"modifyLewaAccountNickname".equals(function)
				||"modifyLewaAccountGender".equals(function)
				||"modifyLewaAccountBirthday".equals(function)
				||"modifyLewaAccountCity".equals(function)
				||"modifyLewaAccountSignature".equals(function)) {
				String luid = hb.getFieldResult(10);
				String lewaAccesssToken = hb.getFieldResult(11);
				
				// A field error on the uid or token means the session is gone. Without such
				// fields, 4 stays 4 and the field errors are reported instead.
				if(!StringUtils.isEmpty(lewaAccesssToken) || !StringUtils.isEmpty(luid)) {
					iResult = 101;
				}
			}
		}
		
		return iResult;
	}
	
	/**
	 * Parses the detail results depending on the mapped code.
	 */
	private LewaCallBackResult getLewaCallBackResult(String function, int iResult, HttpBody hb) {
		LewaCallBackResult result = new LewaCallBackResult();
		result.setFunction(function);
		// The raw server code is kept here while the decision uses the mapped one. For example,
		// server 6 on getLewaAccountUserInfo is reported through fail() with 101, but the result
		// carries 6.
		result.setCode(hb.getCode());
		result.setMsg(hb.getMessage());
		
		// A kicked user gets no per-function parsing, so the result holds no data and no error
		// fields.
		if(iResult == 101) {
			mAccountSystemManager.kickUserL();
			
		} else if(iResult == 0 || iResult == 4) {
			//退登录或修改密码时，清本地数据
			if(iResult == 0 && ("logoutLewaAccountSystem".equals(function)
								|| "modifyLewaAccountPassword".equals(function))) {
				mAccountSystemManager.kickUserL();
			}
			
			if("loginLewaAccountSystem".equals(function)){
				loginResult(iResult, result, hb);
				
			} else if("logoutLewaAccountSystem".equals(function)){
				logoutResult(iResult, result, hb);
				
			} else if("getLewaAccountUserInfo".equals(function)
					||"getLewaAccountNickName".equals(function)
					||"getLewaAccountGender".equals(function)
					||"getLewaAccountBirthday".equals(function)
					||"getLewaAccountSignature".equals(function)){
				userInfoResult(iResult, result, hb);
				
			} else if("getLewaAccountAddress".equals(function)){
				addressResult(iResult, result, hb);
				
			} else if("getLewaAccessToken".equals(function)){
				lewaAccessTokenResult(iResult, result, hb);
			
			} else if("registerLewaAccountSystem".equals(function)){
				registerResult(iResult, result, hb);
				
			} else if("recoverLewaAccountSystem".equals(function)){
				recoverResult(iResult, result, hb);
				
			} else if("resendVerifyCode".equals(function)){
				resendVerifyCodeResult(result, hb);
				
			} else if("validateInput".equals(function)){
				validateInputResult(iResult, result, hb);
				
			} else if("sendVerifyCode".equals(function)){
				sendVerifyCodeResult(iResult, result, hb);
				
			} else if("modifyLewaAccountPassword".equals(function)
					||"modifyLewaAccountNickname".equals(function)
					||"modifyLewaAccountGender".equals(function)
					||"modifyLewaAccountBirthday".equals(function)
					||"modifyLewaAccountCity".equals(function)
					||"modifyLewaAccountSignature".equals(function)){
				modifyAccount(iResult, result, hb);
				
			} else if("bindLewaAccountSystem".equals(function)){
				bindLewaAccountSystem(iResult, result, hb);
				
			} else if("authorizeAccountSystem".equals(function)){
				authorizeAccountSystem(iResult, result, hb);
			}
		}
		
		return result;
	}
	
	private void loginResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 0) {
			// luid stays 0 if field 10 is missing or not an integer. The uid and token are stored
			// only when both are valid; otherwise success is still reported, but nothing is
			// stored.
			int luid = 0;
			try {
				luid = Integer.parseInt(hb.getFieldResult(10));
			} catch (Exception e) {}
			
			String lewaAccesssToken = hb.getFieldResult(11);
			if(luid > 0 && !StringUtils.isEmpty(lewaAccesssToken)) {
				mAccountSystemManager.setLewaUidAndTokenL(luid, lewaAccesssToken);
			}
			
		} else if(iResult == 4) {
			checkField(result, hb, 1);
			checkField(result, hb, 3);
		}
	}
	
	private void bindLewaAccountSystem(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 0) {
			int luid = 0;
			try {
				luid = Integer.parseInt(hb.getFieldResult(10));
			} catch (Exception e) {}
			
			String lewaAccesssToken = hb.getFieldResult(11);
			if(luid > 0 && !StringUtils.isEmpty(lewaAccesssToken)) {
				mAccountSystemManager.setLewaUidAndTokenL(luid, lewaAccesssToken);
			}
			
		} else if(iResult == 4) {
			checkField(result, hb, 29);
		}
	}
	
	private void authorizeAccountSystem(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 0) {
			LewaAccessToken token = new LewaAccessToken();
			token.setAccess_token(hb.getFieldResult(22));
			token.setExpires_in(hb.getFieldResult(23));
			token.setRefresh_token(hb.getFieldResult(24));
			token.setScope(hb.getFieldResult(25));
			result.setData(token);
			
		} else if(iResult == 4) {
			checkField(result, hb, 1);
			checkField(result, hb, 3);
		}
	}
	
	private void logoutResult(int iResult, LewaCallBackResult result, HttpBody hb){
		
	}
	
	private void userInfoResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 0) {
			BaseUserInfo userinfo = null;
			// Field 12 holds the user JSON; the full type is built only when setFullUserInfo(true)
			// was called.
			if(mFullUserInfo) {
				userinfo = new LewaUserInfo(hb.getFieldJSONResult(12));
			} else {
				userinfo = new BaseUserInfo(hb.getFieldJSONResult(12));
			}
			result.setData(userinfo);
		}
	}
	
	private void addressResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 0) {
			AddressList address = new AddressList(hb.getFieldJSONResult(12));
			result.setData(address);
		}
	}
	
	private void lewaAccessTokenResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 0) {
			LewaAccessToken token = new LewaAccessToken();
			token.setAccess_token(hb.getFieldResult(22));
			token.setExpires_in(hb.getFieldResult(23));
			token.setRefresh_token(hb.getFieldResult(24));
			token.setScope(hb.getFieldResult(25));
			result.setData(token);
		}
	}
	
	private void registerResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 4) {
			checkField(result, hb, 1);
			checkField(result, hb, 6);
			checkField(result, hb, 3);
			checkField(result, hb, 7);
		}
	}
	
	private void recoverResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 4) {
			checkField(result, hb, 1);
			checkField(result, hb, 6);
			checkField(result, hb, 3);
		}
	}
	
	private void modifyAccount(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 4) {
			checkField(result, hb, 3);
			checkField(result, hb, 4);
			checkField(result, hb, 7);
			checkField(result, hb, 13);
			checkField(result, hb, 14);
			checkField(result, hb, 15);
			checkField(result, hb, 16);
			checkField(result, hb, 17);
			checkField(result, hb, 18);
			checkField(result, hb, 19);
			checkField(result, hb, 20);
			checkField(result, hb, 21);
		}
	}
	
	private void resendVerifyCodeResult(LewaCallBackResult result, HttpBody hb){
		
	}
	
	private void validateInputResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 4) {
			checkField(result, hb, 1);
			checkField(result, hb, 2);
			checkField(result, hb, 3);
			checkField(result, hb, 4);
			checkField(result, hb, 6);
			checkField(result, hb, 7);
		}
	}
	
	private void sendVerifyCodeResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == 4) {
			checkField(result, hb, 1);
			checkField(result, hb, 2);
			checkField(result, hb, 3);
			checkField(result, hb, 4);
			checkField(result, hb, 6);
			checkField(result, hb, 7);
		}
	}
	
	/**
	 * Only non-empty field texts are added, so a field id the server did not reject adds nothing.
	 */
	private void checkField(LewaCallBackResult result, HttpBody hb, int fieldid){
		String result_Str = hb.getFieldResult(fieldid);
		if(!StringUtils.isEmpty(result_Str)) {
			result.addErrorField(fieldid, result_Str);
		}
	}
	
	protected void setImageView(String imagePath) {
		// Without a view this reply is ignored.
		if(mImageView == null) {
			return;
		}
		
		ImageInfo imageInfo = new ImageInfo(imagePath);
		final String sImagePath = imageInfo.getImagePath();

		if(!StringUtils.isEmpty(sImagePath)) {
			// An image too large to decode leaves the view unchanged instead of crashing the main
			// thread. A file that cannot be decoded gives null and also leaves it unchanged.
			try {
				Bitmap bm = BitmapFactory.decodeFile(sImagePath);
				if(bm != null) {
					mImageView.setImageBitmap(bm);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	private void destroy() {
		// References are dropped so the stub, which may still be referenced through the binder,
		// does not keep the manager, handler or view alive.
		mAccountSystemManager.removeRemoteCallBack(this);
		mAccountSystemManager = null;
		mResponseHandler = null;
		mImageView = null;
		try {
			this.finalize();
		} catch (Throwable e) {
		}
	}

}
