/*
 * Receives replies from the remote account service over AIDL and turns each one into a call on the
 * AccountResponseHandler. Each reply is moved to the manager's main-thread handler. There its
 * function name selects one of two paths: loading an image into the attached ImageView, or parsing
 * the HTTP body. For a body, getCode first remaps the server code, then getLewaCallBackResult
 * builds the result, clears the local login when needed and runs the per-function parser. The
 * instance registers with AccountSystemManager on construction and unregisters in destroy after
 * its first reply, so setImageView and setFullUserInfo must be called before that reply arrives.
 */
package com.obvitix.server.external.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.widget.ImageView;

import cn.trinea.android.common.util.StringUtils;

import com.obvitix.server.external.aidl.IRemoteCallBack;
import com.obvitix.server.external.constants.Constants;
import com.obvitix.server.external.data.AddressList;
import com.obvitix.server.external.data.BaseUserInfo;
import com.obvitix.server.external.data.HttpBody;
import com.obvitix.server.external.data.ImageInfo;
import com.obvitix.server.external.data.LewaAccessToken;
import com.obvitix.server.external.data.LewaCallBackResult;
import com.obvitix.server.external.data.LewaMessage;
import com.obvitix.server.external.data.LewaUserInfo;

class RemoteCallBack extends IRemoteCallBack.Stub {
	private AccountSystemManager mAccountSystemManager = null;
	private AccountResponseHandler mResponseHandler = null;
	/**
	 * Chooses whether user-info replies are parsed into the fuller LewaUserInfo or into
	 * BaseUserInfo.
	 */
	private boolean mFullUserInfo = false;
	/**
	 * Target for the setImageView reply; when null, that reply is ignored.
	 */
	private ImageView mImageView = null;
	
	protected RemoteCallBack(AccountSystemManager accountSystemManager, AccountResponseHandler responseHandler) {
		mAccountSystemManager = accountSystemManager;
		mResponseHandler = responseHandler;
		// This registration is undone in destroy once a reply has been handled.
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
		// Both values are read here on the binder thread and captured as finals, so the
		// main-thread runnable does not touch the message itself.
		final String function = message.getFunction();
		final String data = message.getStringData();
		
		mAccountSystemManager.getMainHandler().post(new Runnable() {
			public void run() {
				parseMessage(function, data);
				// Destroy follows parsing so the handler and view are still set while results are
				// reported; afterwards this instance is unregistered and its references are null.
				destroy();
			}
		});
	}
	
	/**
	 * Parses the result data and reports success or failure to the response handler.
	 */
	private void parseMessage(String sFunction, String data) {
		// Stays -1 only on the image branch, which reports nothing to the response handler.
		int iResult = -1;
		
		if("setImageView".equals(sFunction)){
			setImageView(data);
		
		} else {
			HttpBody hb = new HttpBody(data);
			iResult = hb.getCode();
			// Example: getLewaAccountGender with RETURN_CODE_PARAM_ERROR and a non-empty token
			// field becomes RETURN_CODE_KICKED, so the user is kicked and fail is called.
			iResult = getCode(sFunction, iResult, hb);

			// The result is built before choosing success or fail because building it also kicks
			// the user or stores the login as a side effect.
			LewaCallBackResult result = getLewaCallBackResult(sFunction, iResult, hb);
			if(iResult == Constants.RETURN_CODE_OK) {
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

		// A token error on logout is reported as success; on every other function it becomes
		// RETURN_CODE_KICKED.
		if(iResult == Constants.RETURN_CODE_TOKEN_ERROR) {
			if("logoutLewaAccountSystem".equals(function)) {
				iResult = Constants.RETURN_CODE_OK;
				
			} else {
				iResult = Constants.RETURN_CODE_KICKED;
			}
			
		} else if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			if("logoutLewaAccountSystem".equals(function)) {
				iResult = Constants.RETURN_CODE_OK;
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
				// For these functions a parameter error counts as a kick only when the server
				// filled in the uid or token field; other field errors keep
				// RETURN_CODE_PARAM_ERROR.
				String luid = hb.getFieldResult(Constants.FIELD_ID_UID);
				String lewaAccesssToken = hb.getFieldResult(Constants.FIELD_ID_TOKEN);
				
				if(!StringUtils.isEmpty(lewaAccesssToken) || !StringUtils.isEmpty(luid)) {
					iResult = Constants.RETURN_CODE_KICKED;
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
		// The raw server code and message are kept, so the caller sees the original code even when
		// iResult was remapped to kicked or OK.
		result.setCode(hb.getCode());
		result.setMsg(hb.getMessage());
		
		if(iResult == Constants.RETURN_CODE_KICKED) {
			// A kicked result gets no per-function parsing, only function, code and message.
			mAccountSystemManager.kickUserL();
			
		} else if(iResult == Constants.RETURN_CODE_OK || iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			//退登录或修改密码时，清本地数据
			if(iResult == Constants.RETURN_CODE_OK && ("logoutLewaAccountSystem".equals(function)
								|| "modifyLewaAccountPassword".equals(function))) {
				// Runs before the dispatch below, so local data is already cleared when the
				// handler hears of the logout or password change.
				mAccountSystemManager.kickUserL();
			}
			
			// Only OK and RETURN_CODE_PARAM_ERROR reach this dispatch; other codes, and function
			// names not listed here, return the result with just function, code and message.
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
		if(iResult == Constants.RETURN_CODE_OK) {
			int luid = 0;
			try {
				// A missing or non-numeric uid is swallowed and leaves luid at 0, which stops the
				// pair from being stored below.
				luid = Integer.parseInt(hb.getFieldResult(Constants.FIELD_ID_UID));
			} catch (Exception e) {}
			
			String lewaAccesssToken = hb.getFieldResult(Constants.FIELD_ID_TOKEN);
			// A positive uid and a non-empty token are both required before the manager saves the
			// login; otherwise success is still reported but nothing is stored.
			if(luid > 0 && !StringUtils.isEmpty(lewaAccesssToken)) {
				mAccountSystemManager.setLewaUidAndTokenL(luid, lewaAccesssToken);
			}
			
		} else if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			// Each checkField call adds an entry only for fields the server filled in.
			checkField(result, hb, Constants.FIELD_ID_ACCOUNT);
			checkField(result, hb, Constants.FIELD_ID_PASSWORD);
		}
	}
	
	private void bindLewaAccountSystem(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_OK) {
			int luid = 0;
			try {
				// Same uid and token storage rule as loginResult.
				luid = Integer.parseInt(hb.getFieldResult(Constants.FIELD_ID_UID));
			} catch (Exception e) {}
			
			String lewaAccesssToken = hb.getFieldResult(Constants.FIELD_ID_TOKEN);
			if(luid > 0 && !StringUtils.isEmpty(lewaAccesssToken)) {
				mAccountSystemManager.setLewaUidAndTokenL(luid, lewaAccesssToken);
			}
			
		} else if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			checkField(result, hb, Constants.FIELD_ID_BIND_CODE);
		}
	}
	
	private void authorizeAccountSystem(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_OK) {
			LewaAccessToken token = new LewaAccessToken();
			// The token is built from the four reply fields as returned, without any checks on
			// their values.
			token.setAccess_token(hb.getFieldResult(Constants.FIELD_ID_LEWA_ACCESS_TOKEN));
			token.setExpires_in(hb.getFieldResult(Constants.FIELD_ID_EXPIRES_IN));
			token.setRefresh_token(hb.getFieldResult(Constants.FIELD_ID_REFRESH_TOKEN));
			token.setScope(hb.getFieldResult(Constants.FIELD_ID_SCOPE));
			result.setData(token);
			
		} else if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			checkField(result, hb, Constants.FIELD_ID_ACCOUNT);
			checkField(result, hb, Constants.FIELD_ID_PASSWORD);
		}
	}
	
	private void logoutResult(int iResult, LewaCallBackResult result, HttpBody hb){
		
	}
	
	private void userInfoResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_OK) {
			BaseUserInfo userinfo = null;
			// Both types read the same FIELD_ID_INFO JSON; mFullUserInfo, set by the caller before
			// the reply, decides which one is built.
			if(mFullUserInfo) {
				userinfo = new LewaUserInfo(hb.getFieldJSONResult(Constants.FIELD_ID_INFO));
			} else {
				userinfo = new BaseUserInfo(hb.getFieldJSONResult(Constants.FIELD_ID_INFO));
			}
			result.setData(userinfo);
		}
	}
	
	private void addressResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_OK) {
			AddressList address = new AddressList(hb.getFieldJSONResult(Constants.FIELD_ID_INFO));
			result.setData(address);
		}
	}
	
	private void lewaAccessTokenResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_OK) {
			LewaAccessToken token = new LewaAccessToken();
			token.setAccess_token(hb.getFieldResult(Constants.FIELD_ID_LEWA_ACCESS_TOKEN));
			token.setExpires_in(hb.getFieldResult(Constants.FIELD_ID_EXPIRES_IN));
			token.setRefresh_token(hb.getFieldResult(Constants.FIELD_ID_REFRESH_TOKEN));
			token.setScope(hb.getFieldResult(Constants.FIELD_ID_SCOPE));
			result.setData(token);
		}
	}
	
	private void registerResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			checkField(result, hb, Constants.FIELD_ID_ACCOUNT);
			checkField(result, hb, Constants.FIELD_ID_CODE);
			checkField(result, hb, Constants.FIELD_ID_PASSWORD);
			checkField(result, hb, Constants.FIELD_ID_NICKNAME);
		}
	}
	
	private void recoverResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			checkField(result, hb, Constants.FIELD_ID_ACCOUNT);
			checkField(result, hb, Constants.FIELD_ID_CODE);
			checkField(result, hb, Constants.FIELD_ID_PASSWORD);
		}
	}
	
	/**
	 * One parser serves all modify functions, so it checks every field any of them may report;
	 * only fields the server filled in are recorded.
	 */
	private void modifyAccount(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			checkField(result, hb, Constants.FIELD_ID_PASSWORD);
			checkField(result, hb, Constants.FIELD_ID_NEW_PASSWORD);
			checkField(result, hb, Constants.FIELD_ID_NICKNAME);
			checkField(result, hb, Constants.FIELD_ID_GENDER);
			checkField(result, hb, Constants.FIELD_ID_BIRTHYEAR);
			checkField(result, hb, Constants.FIELD_ID_BIRTHMONTH);
			checkField(result, hb, Constants.FIELD_ID_BIRTHDAY);
			checkField(result, hb, Constants.FIELD_ID_BIRTHDAYSHOW);
			checkField(result, hb, Constants.FIELD_ID_PROVINCE);
			checkField(result, hb, Constants.FIELD_ID_CITY);
			checkField(result, hb, Constants.FIELD_ID_AREA);
			checkField(result, hb, Constants.FIELD_ID_SIGNATURE);
		}
	}
	
	private void resendVerifyCodeResult(LewaCallBackResult result, HttpBody hb){
		
	}
	
	private void validateInputResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			checkField(result, hb, Constants.FIELD_ID_ACCOUNT);
			checkField(result, hb, Constants.FIELD_ID_NEW_ACCOUNT);
			checkField(result, hb, Constants.FIELD_ID_PASSWORD);
			checkField(result, hb, Constants.FIELD_ID_NEW_PASSWORD);
			checkField(result, hb, Constants.FIELD_ID_CODE);
			checkField(result, hb, Constants.FIELD_ID_NICKNAME);
		}
	}
	
	private void sendVerifyCodeResult(int iResult, LewaCallBackResult result, HttpBody hb){
		if(iResult == Constants.RETURN_CODE_PARAM_ERROR) {
			checkField(result, hb, Constants.FIELD_ID_ACCOUNT);
			checkField(result, hb, Constants.FIELD_ID_NEW_ACCOUNT);
			checkField(result, hb, Constants.FIELD_ID_PASSWORD);
			checkField(result, hb, Constants.FIELD_ID_NEW_PASSWORD);
			checkField(result, hb, Constants.FIELD_ID_CODE);
			checkField(result, hb, Constants.FIELD_ID_NICKNAME);
		}
	}
	
	private void checkField(LewaCallBackResult result, HttpBody hb, int fieldid){
		// fieldid is both the key looked up in the body and the key stored on the result, so
		// callers match errors by the same field constants.
		String result_Str = hb.getFieldResult(fieldid);
		if(!StringUtils.isEmpty(result_Str)) {
			result.addErrorField(fieldid, result_Str);
		}
	}
	
	protected void setImageView(String imagePath) {
		// Without an attached view the reply is dropped; for this function the response handler is
		// not called in any case.
		if(mImageView == null) {
			return;
		}
		
		ImageInfo imageInfo = new ImageInfo(imagePath);
		final String sImagePath = imageInfo.getImagePath();

		if(!StringUtils.isEmpty(sImagePath)) {
			try {
				// Decoding runs on the main thread because callBack posts here; a null bitmap from
				// a missing or unreadable file leaves the view unchanged.
				Bitmap bm = BitmapFactory.decodeFile(sImagePath);
				if(bm != null) {
					mImageView.setImageBitmap(bm);
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory while decoding is only logged, and the view keeps its
				// previous image.
				e.printStackTrace();
			}
		}
	}

	private void destroy() {
		// Unregisters first, while mAccountSystemManager is still set, then drops the references
		// held for this reply.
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
