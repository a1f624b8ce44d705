/*
 * Receives replies from the remote account service over Binder, turns each into a
 * LewaCallBackResult and posts it to the caller's Handler as a LEWA_REMOTE_RESPONSE message.
 * callBack kicks the user on a token error; otherwise it passes the reply to a per-function method
 * that adds data or error fields, or changes the session through AccountSystemManager. Image
 * replies take a separate path: they look up an ImageView registered by URL and set the decoded
 * bitmap on the Handler's thread.
 */
package com.obvitix.server.external.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.RemoteException;
import android.view.animation.AlphaAnimation;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LewaCallBack extends IRemoteCallBack.Stub {
	/**
	 * Set only by destroy, read under the same lock as callBack, and never reset.
	 */
	private boolean mDestroy = false;
	private Handler myHandler;
	private Context mContext;
	/**
	 * Maps an image URL to the view waiting for it. A ConcurrentHashMap because registration and
	 * removal can run on different threads; it rejects a null key or value.
	 */
	private Map<String, ImageView> viewMap = new ConcurrentHashMap<String, ImageView>();
	/**
	 * Picks whether user-info replies become LewaUserInfo or only BaseUserInfo; it must be set
	 * before the reply arrives.
	 */
	private boolean mFullUserInfo = false;
	public LewaCallBack(Context context, Handler handler){
		myHandler = handler;
		// Only the application context is kept, so the callback does not hold on to the context it
		// was given.
		mContext = context.getApplicationContext();
	}
	public void setFullUserInfo(boolean full) {
		mFullUserInfo = full;
	}
	public void setImageView(String url, ImageView view) {
		// A second view for the same URL replaces the first, which then never gets the image.
		viewMap.put(url, view);
	}
	/**
	 * Runs on a Binder thread, not on the Handler's; the caller sees the result only through the
	 * posted message.
	 */
	@Override
	public synchronized void callBack(LewaMessage message) throws RemoteException {
		// After destroy every reply is dropped, including replies still in flight. Synchronized
		// with destroy, so a reply past this check keeps the handler until it is posted.
		if(!mDestroy)
		{
			String function = message.getFunction();
			HttpBody body = new HttpBody(message.getStringData());
			// The result starts with the reply's code and message; the methods below may change
			// the code or add data and error fields.
			LewaCallBackResult result = new LewaCallBackResult();
			result.setFunction(function);
			result.setCode(body.getCode());
			result.setMsg(body.getMessage());
			Constants.LOG("function::" + function);
			Constants.LOG("code::" + body.getCode());
			// code 6: the session was invalidated by the server
			if(body.getCode() == Constants.RETURN_CODE_TOKEN_ERROR){
				AccountSystemManager.getAccountSystemManager(mContext).kickUserL();
				// A logout that meets a token error reports RETURN_CODE_OK; any other function
				// reports RETURN_CODE_KICKED. In both cases the user is kicked first.
				if("logoutLewaAccountSystem".equals(function)){
					result.setCode(Constants.RETURN_CODE_OK);
				}else{
					result.setCode(Constants.RETURN_CODE_KICKED);
				}
				
			}else{
				// Names must match the remote strings exactly; an unknown name skips this chain
				// and posts the result with only its code and message.
				if("loginLewaAccountSystem".equals(function)){
					loginResult(result, body);
				}else if("logoutLewaAccountSystem".equals(function)){
					logoutResult(result, body);
				}else if("getLewaAccountUserInfo".equals(function)||
						"getLewaAccountNickName".equals(function)||
						"getLewaAccountGender".equals(function)||
						"getLewaAccountBirthday".equals(function)||
						"getLewaAccountSignature".equals(function)){
					userInfoResult(result, body);
				}else if("getLewaAccountAddress".equals(function)){
					addressResult(result, body);
				}else if("getLewaAccessToken".equals(function)){
					lewaAccessTokenResult(result, body);
				}else if("registerLewaAccountSystem".equals(function)){
					registerResult(result, body);
				}else if("recoverLewaAccountSystem".equals(function)){
					recoverResult(result, body);
				}else if("resendVerifyCode".equals(function)){
					resendVerifyCodeResult(result, body);
				}else if("validateInput".equals(function)){
					validateInputResult(result, body);
				}else if("sendVerifyCode".equals(function)){
					sendVerifyCodeResult(result, body);
				}else if("modifyLewaAccountPassword".equals(function)||
						"modifyLewaAccountNickname".equals(function)||
						"modifyLewaAccountGender".equals(function)||
						"modifyLewaAccountBirthday".equals(function)||
						"modifyLewaAccountCity".equals(function)||
						"modifyLewaAccountSignature".equals(function)){
					modifyAccount(result, body, function);
				}else if("setImageView".equals(function)){
					// Image replies post no result: the return skips sendMessage.
					this.setImageView(message.getStringData());
					return;
				}
			}
			myHandler.sendMessage(myHandler.obtainMessage(Constants.LEWA_REMOTE_RESPONSE, result));
		}
	}
	
	/**
	 * On OK, stores the uid and token from fields 10 and 11; on a param error, copies any
	 * non-empty fields 1 and 3 into error fields. Other codes leave the result as callBack built
	 * it.
	 */
	public void loginResult(LewaCallBackResult result, HttpBody body ) {
		int code = body.getCode();
		if(code == Constants.RETURN_CODE_OK || code == Constants.RETURN_CODE_PARAM_ERROR) {
			if(code == Constants.RETURN_CODE_PARAM_ERROR) {
				String result_Str = body.getFieldResult(1);
				if(!StringUtils.isEmpty(result_Str)){
					result.addErrorField(1, result_Str);
				}
					
				result_Str = body.getFieldResult(3);
				if(!StringUtils.isEmpty(result_Str))
					result.addErrorField(3, result_Str);
			}else{
				// A missing or non-numeric field 10 makes parseInt throw and uid stays 0, so for
				// example "abc" stores nothing. A positive uid and a non-empty token are both
				// needed before the pair is saved.
				int uid = 0;
				try {
					uid = Integer.parseInt(body.getFieldResult(10));
				} catch (Exception e) {
				}
				
				String token = body.getFieldResult(11);   
				if(uid > 0 && !StringUtils.isEmpty(token)) {
					AccountSystemManager.getAccountSystemManager(mContext).setLewaUidAndTokenL(uid, token);
				} 
			}
		}
	}
	/**
	 * Both OK and a param error clear the local session.
	 */
	public void logoutResult(LewaCallBackResult result, HttpBody body ) {
		int code = body.getCode();
		if(code == Constants.RETURN_CODE_OK || code == Constants.RETURN_CODE_PARAM_ERROR) {
			AccountSystemManager.getAccountSystemManager(mContext).kickUserL();
		}
	}
	/**
	 * On a param error, a non-empty field 10 or 11 kicks the user and sets RETURN_CODE_KICKED;
	 * other param errors leave the result without data. On OK, field 12 is parsed as the user
	 * info.
	 */
	public void userInfoResult(LewaCallBackResult result, HttpBody body ) {
		int code = body.getCode();
		if(code == Constants.RETURN_CODE_OK || code == Constants.RETURN_CODE_PARAM_ERROR) {
			if(code == Constants.RETURN_CODE_PARAM_ERROR) {
				String uid = body.getFieldResult(10);
				String token = body.getFieldResult(11);
				if(!StringUtils.isEmpty(token) || !StringUtils.isEmpty(uid)) {
					AccountSystemManager.getAccountSystemManager(mContext).kickUserL();
					result.setCode(Constants.RETURN_CODE_KICKED);
				}
			}else{
				BaseUserInfo userinfo;
				// The same reply yields the twenty extra profile fields only after
				// setFullUserInfo(true).
				if(mFullUserInfo)
					userinfo = new LewaUserInfo(body.getFieldJSONResult(12));
				else
					userinfo = new BaseUserInfo(body.getFieldJSONResult(12));
				result.setData(userinfo);
			}
		}
	}
	
	/**
	 * Same uid and token kick rule as userInfoResult; on OK, field 12 becomes an AddressList.
	 */
	public void addressResult(LewaCallBackResult result, HttpBody body ) {
		int code = body.getCode();
		if(code == Constants.RETURN_CODE_OK || code == Constants.RETURN_CODE_PARAM_ERROR) {
			if(code == Constants.RETURN_CODE_PARAM_ERROR) {
				String uid = body.getFieldResult(10);
				String token = body.getFieldResult(11);
				if(!StringUtils.isEmpty(token) || !StringUtils.isEmpty(uid)) {
					AccountSystemManager.getAccountSystemManager(mContext).kickUserL();
					result.setCode(Constants.RETURN_CODE_KICKED);
				}
			}else{
				AddressList address = new AddressList(body.getFieldJSONResult(12));
				result.setData(address);
			}
		}
	}
	
	/**
	 * Same kick rule; on OK, fields 22 to 25 fill the token, expiry, refresh token and scope, each
	 * as a string.
	 */
	public void lewaAccessTokenResult(LewaCallBackResult result, HttpBody body ) {
		int code = body.getCode();
		if(code == Constants.RETURN_CODE_OK || code == Constants.RETURN_CODE_PARAM_ERROR) {
			if(code == Constants.RETURN_CODE_PARAM_ERROR) {
				String uid = body.getFieldResult(10);
				String token = body.getFieldResult(11);
				if(!StringUtils.isEmpty(token) || !StringUtils.isEmpty(uid)) {
					AccountSystemManager.getAccountSystemManager(mContext).kickUserL();
					result.setCode(Constants.RETURN_CODE_KICKED);
				}
			}else{
				LewaAccessToken accessToken = new LewaAccessToken();
				accessToken.setAccess_token(body.getFieldResult(22));
				accessToken.setExpires_in(body.getFieldResult(23));
				accessToken.setRefresh_token(body.getFieldResult(24));
				accessToken.setScope(body.getFieldResult(25));
				result.setData(accessToken);
			}
		}
	}
	
	/**
	 * Acts only on a param error, copying any non-empty fields 1, 6, 3 and 7 into error fields;
	 * this method never kicks the user. recoverResult below does the same without field 7.
	 */
	public void registerResult(LewaCallBackResult result, HttpBody body ) {
		if(body.getCode() == Constants.RETURN_CODE_PARAM_ERROR) {
			String result_Str = body.getFieldResult(1);
			if(!StringUtils.isEmpty(result_Str)){
				result.addErrorField(1, result_Str);
			}
				
			result_Str = body.getFieldResult(6);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(6, result_Str);
			
			result_Str = body.getFieldResult(3);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(3, result_Str);
			
			result_Str = body.getFieldResult(7);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(7, result_Str);
		}
	}
	public void recoverResult(LewaCallBackResult result, HttpBody body ) {
		if(body.getCode() == Constants.RETURN_CODE_PARAM_ERROR) {
			String result_Str = body.getFieldResult(1);
			if(!StringUtils.isEmpty(result_Str)){
				result.addErrorField(1, result_Str);
			}
				
			result_Str = body.getFieldResult(6);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(6, result_Str);
			
			result_Str = body.getFieldResult(3);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(3, result_Str);
		}
	}
	
	/**
	 * A param error with field 10 or 11 set kicks the user; otherwise the listed fields that are
	 * non-empty become error fields. On OK, only the password call has a side effect.
	 */
	public void modifyAccount(LewaCallBackResult result, HttpBody body, String function) {
		int code = body.getCode();
		if(code == Constants.RETURN_CODE_PARAM_ERROR) {
			String uid = body.getFieldResult(10);
			String token = body.getFieldResult(11);
			if(!StringUtils.isEmpty(token) || !StringUtils.isEmpty(uid)) {
				AccountSystemManager.getAccountSystemManager(mContext).kickUserL();
				result.setCode(Constants.RETURN_CODE_KICKED);
			}else{
				// All six modify functions share this field list, so a reply reports whichever of
				// these fields the server filled.
				checkField(result, body, 3);
				checkField(result, body, 4);
				checkField(result, body, 7);
				checkField(result, body, 13);
				checkField(result, body, 14);
				checkField(result, body, 15);
				checkField(result, body, 16);
				checkField(result, body, 17);
				checkField(result, body, 18);
				checkField(result, body, 19);
				checkField(result, body, 20);
				checkField(result, body, 21);
			}
		}else if(code == Constants.RETURN_CODE_OK){
			// a changed password ends the current session
			if("modifyLewaAccountPassword".equals(function)){
				AccountSystemManager.getAccountSystemManager(mContext).kickUserL();
			}
		}
	}
	
	/**
	 * Skips null or empty strings, so only filled fields are reported.
	 */
	public void checkField(LewaCallBackResult result, HttpBody body, int field){
		String result_Str = body.getFieldResult(field);
		if(!StringUtils.isEmpty(result_Str))
			result.addErrorField(field, result_Str);
	}
	
	public void resendVerifyCodeResult(LewaCallBackResult result, HttpBody body ) {
	}
	
	/**
	 * validateInput and sendVerifyCode collect the same six fields: 1, 2, 3, 4, 6 and 7.
	 */
	public void validateInputResult(LewaCallBackResult result, HttpBody body ) {
		int code = body.getCode();
		if(code == Constants.RETURN_CODE_PARAM_ERROR) {
			String result_Str = body.getFieldResult(1);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(1, result_Str);
			
			result_Str = body.getFieldResult(2);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(2, result_Str);
			
			result_Str = body.getFieldResult(3);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(3, result_Str);
			
			result_Str = body.getFieldResult(4);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(4, result_Str);
			
			result_Str = body.getFieldResult(6);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(6, result_Str);
			
			result_Str = body.getFieldResult(7);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(7, result_Str);
		}
	}
	
	public void sendVerifyCodeResult(LewaCallBackResult result, HttpBody body ) {
		int code = body.getCode();
		if(code == Constants.RETURN_CODE_PARAM_ERROR) {
			String result_Str = body.getFieldResult(1);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(1, result_Str);
			
			result_Str = body.getFieldResult(2);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(2, result_Str);
			
			result_Str = body.getFieldResult(3);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(3, result_Str);
			
			result_Str = body.getFieldResult(4);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(4, result_Str);
			
			result_Str = body.getFieldResult(6);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(6, result_Str);
			
			result_Str = body.getFieldResult(7);
			if(!StringUtils.isEmpty(result_Str))
				result.addErrorField(7, result_Str);
		}
	}
	
	/**
	 * Posts the work to the Handler so the view is touched on the Handler's thread, not on the
	 * Binder thread.
	 */
	public void setImageView(final String data) {
		// destroy may run before the task, so the task keeps the map it was posted with
		final Map<String, ImageView> views = viewMap;
		myHandler.post(new Runnable() {

			@Override
			public void run() {
				ImageInfo info = new ImageInfo(data);
				String imageUrl = info.getImageUrl();
				String imagePath = info.getImagePath();
				ImageView view = null;
				if(!StringUtils.isEmpty(imageUrl)) {
					// remove, not get, so each registered view is filled at most once and its
					// entry does not linger.
					view = views.remove(imageUrl);
				}
				if(!StringUtils.isEmpty(imagePath) && view != null) {
					try {
						// decodeFile returns null for a missing or undecodable file, which leaves
						// the view unchanged.
						Bitmap bm = BitmapFactory.decodeFile(imagePath);
						if (bm != null) {
							view.setImageBitmap(bm);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}
	
	/**
	 * Builds a fade-in from fully transparent to opaque over the given milliseconds; it uses no
	 * state of the callback.
	 */
	public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
        AlphaAnimation inAlphaAnimation = new AlphaAnimation(0, 1);
        inAlphaAnimation.setDuration(durationMillis);
        return inAlphaAnimation;
    }
	/**
	 * A second call does nothing. Clearing the map empties it for any image task already queued,
	 * which then finds no view and does nothing.
	 */
	public synchronized void destroy(){
		if(!mDestroy) {
			mDestroy = true;
			myHandler = null;
			mContext = null;
			viewMap.clear();
			viewMap = null;
		}
	}
}
