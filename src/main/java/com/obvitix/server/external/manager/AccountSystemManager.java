/*
 * Gives an app one client of a remote account service and turns each account action into a call on
 * it. getAccountSystemManager keeps a single instance built from the application context.
 * Construction reads the package name and a saved login id, then either takes the service from
 * getSystemService or binds to it by intent on a private looper thread. Every public method first
 * calls isLocalServerConnected, which waits while a bind is pending and rebinds once if the binder
 * is missing or dead. Most actions pack their arguments into a LewaMessage with a callback and
 * pass it to send, so their boolean only reports what send returned; a few reads first return a
 * value the service has saved.
 */
package com.obvitix.server.external.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import cn.trinea.android.common.util.StringUtils;

import com.obvitix.server.external.aidl.IAccountSystemService;
import com.obvitix.server.external.aidl.IConnect;
import com.obvitix.server.external.aidl.IRemoteCallBack;
import com.obvitix.server.external.constants.Constants;
import com.obvitix.server.external.data.AddressList;
import com.obvitix.server.external.data.BaseUserInfo;
import com.obvitix.server.external.data.FormData;
import com.obvitix.server.external.data.ImageInfo;
import com.obvitix.server.external.data.LewaAccessTokenRequest;
import com.obvitix.server.external.data.LewaMessage;
import com.obvitix.server.external.data.LewaUserInfo;
import com.obvitix.server.external.util.LewaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Instance fields are initialized in textual order before the constructor body runs, and mChannel
 * and mLastOpenLoginId read the static mContext, so mContext must be set before the constructor
 * runs, as getAccountSystemManager does.
 */
public class AccountSystemManager {
	/**
	 * Called when the service invokes logout on the IConnect stub; setLogoutListener holds at most
	 * one at a time.
	 */
	public static interface LogoutListener {
		void logout();
	}
	/**
	 * Cap on mRemoteCallBacks; addRemoteCallBack drops the oldest entry once this many are held.
	 */
	private static final int MAXCALLBACK = 100;
	private static AccountSystemManager mAccountSystemManager = null;
	/**
	 * Application context, static so that instance field initializers can read it before the
	 * constructor body runs; only getAccountSystemManager sets it.
	 */
	private static Context mContext = null;
	/**
	 * Null until the system service lookup or onServiceConnected sets it, and reset to null on
	 * disconnect, which makes the next isLocalServerConnected rebind.
	 */
	private IAccountSystemService mAccountSystemService = null;
	/**
	 * Looper thread of the latest intent bind; it stays null when getSystemService supplied the
	 * service, and freeAccountSystemManager relies on that to skip unbinding.
	 */
	private MyThread mMyThread = null;

	/**
	 * Starts with count 0, so await returns at once; each intent bind replaces it with a count-1
	 * latch, and isLocalServerConnected waits on whichever latch is current.
	 */
	private CountDownLatch begin = new CountDownLatch(0);

	/**
	 * True by default, so the getSystemService path counts as available; after an intent bind it
	 * holds what LewaUtils.bindService returned, and false makes isLocalServerConnected fail
	 * without trying to rebind.
	 */
	private boolean mHasLewaAccountService = true;

	/**
	 * Bounded by MAXCALLBACK; addRemoteCallBack and removeRemoteCallBack are the only methods here
	 * that change it.
	 */
	private List<RemoteCallBack> mRemoteCallBacks = new ArrayList<RemoteCallBack>();

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Constants.LOG("name " + name + " service " + service);
			// asInterface returns a proxy for a remote binder, or the local object when the
			// service runs in this process.
			mAccountSystemService = IAccountSystemService.Stub
					.asInterface(service);
			try {
				// Registers this package's channel and the IConnect stub so the service can call
				// back; a RemoteException is ignored and the latch below is still released.
				mAccountSystemService.connect(mChannel, mConnect);
			} catch (RemoteException e) {
			}
			// Releases waiting callers of isLocalServerConnected even when connect failed, so they
			// then test the binder themselves.
			begin.countDown();
			// Once connected, the looper thread is not needed, so its loop is stopped.
			mMyThread.quit();
		}

		public void onServiceDisconnected(ComponentName name) {
			// Dropping the proxy makes the next isLocalServerConnected see null and bind again.
			mAccountSystemService = null;
		}
	};

	/**
	 * Handler on the main looper, created with the instance and exposed through getMainHandler.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Thread that prepares and runs its own Looper, so that a Handler tied to a non-main thread
	 * can be passed to LewaUtils.bindService; quit ends the loop and lets run return.
	 */
	public class MyThread extends Thread {
		/**
		 * Volatile so that the busy-wait in getHandler sees the write made on the new thread.
		 */
		volatile Handler handler;
		Looper looper;

		/**
		 * It spins with yield instead of blocking, so it must be called only after start();
		 * otherwise it never returns unless setHandler is called.
		 */
		public Handler getHandler() {
			// run() sets the handler just after start(); wait for it, and with it the looper
			while (handler == null)
				Thread.yield();
			return handler;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		public Looper getLooper() {
			return looper;
		}

		public void setLooper(Looper looper) {
			this.looper = looper;
		}

		/**
		 * Looper.prepare ties a Looper to the calling thread, so this must run on the new thread;
		 * Looper.loop then blocks there until quit.
		 */
		public void startLooper() {
			Looper.prepare();
			looper = Looper.myLooper();
			// A Handler built with no argument attaches to this thread's looper, prepared just
			// above.
			handler = new Handler();
			Looper.loop();
		}

		/**
		 * Needs looper to be set already, or this throws NullPointerException; in this file it is
		 * called only after getHandler has returned, which means startLooper has set looper.
		 */
		public void quit() {
			looper.quit();
		}

		public void run() {
			startLooper();
		}
	}

	protected Handler getMainHandler() {
		return mMainHandler;
	}

	/**
	 * With 100 entries, the one at index 0, the oldest added, is removed before the new one is
	 * appended, so the size stays at 100; ArrayList.add then returns true.
	 */
	protected boolean addRemoteCallBack(RemoteCallBack remoteCallBack) {
		if (mRemoteCallBacks.size() >= MAXCALLBACK)
			mRemoteCallBacks.remove(0);
		return mRemoteCallBacks.add(remoteCallBack);
	}

	/**
	 * A null argument returns false without touching the list; otherwise List.remove(Object)
	 * removes the first equal element and reports whether one was found.
	 */
	protected boolean removeRemoteCallBack(RemoteCallBack remoteCallBack) {
		return (remoteCallBack != null ? mRemoteCallBacks
				.remove(remoteCallBack) : false);
	}

	/**
	 * Package name of the host app, sent as the channel on most calls and compared in
	 * getLewaAccountUserInfo; it needs mContext set already.
	 */
	private String mChannel = mContext.getPackageName();
	/**
	 * The stub the service calls back through after connect; login does nothing and onLine always
	 * answers true.
	 */
	private IConnect mConnect = new IConnect.Stub() {

		@Override
		public void login() throws RemoteException {
		}

		// Forwards to the listener when one is set; it runs on whatever thread delivers the binder
		// call, which is not necessarily the main thread.
		@Override
		public void logout() throws RemoteException {
			if (mLogoutListener != null) {
				mLogoutListener.logout();
			}
		}

		@Override
		public boolean onLine() throws RemoteException {
			return true;
		}
	};

	/**
	 * Set by setLogoutListener; while it is null, logout calls from the service are ignored.
	 */
	private LogoutListener mLogoutListener;

	/**
	 * The open login id last saved by getLewaServiceLoginStatusL, read from default shared
	 * preferences at construction; null if none was ever stored.
	 */
	private String mLastOpenLoginId = PreferenceManager
			.getDefaultSharedPreferences(mContext).getString(
					"last_open_login_id", null);

	/**
	 * Runs after all field initializers, so mChannel and mConnect exist before bindService uses
	 * them.
	 */
	private AccountSystemManager() {
		bindService();
	}

	/**
	 * Only the first call creates the instance, and the context passed on later calls is ignored;
	 * only the application context is kept, so an Activity passed in is not retained.
	 */
	public static AccountSystemManager getAccountSystemManager(Context context) {
		if (mAccountSystemManager == null) {
			// Must come before the constructor, because the field initializers read mContext.
			mContext = context.getApplicationContext();
			mAccountSystemManager = new AccountSystemManager();
		}
		return mAccountSystemManager;
	}

	/**
	 * Unbinds, when a bind was made, and drops the singleton, so the next getAccountSystemManager()
	 * builds and binds a fresh instance.
	 */
	public void freeAccountSystemManager() {
		if (mAccountSystemManager != null) {
			// mMyThread is non-null only after an intent bind, and mHasLewaAccountService is true
			// after such a bind only if it succeeded, so unbind is skipped for the system service
			// path and for failed binds.
			if (mMyThread != null && mHasLewaAccountService)
				mContext.unbindService(mConnection);
			// Only the static reference is cleared; an instance a caller still holds keeps its
			// proxy and fields.
			mAccountSystemManager = null;
		}
	}

	/**
	 * Used by the constructor and by isLocalServerConnected to rebind. A service published under
	 * lewaaccountsystem is used at once and connected synchronously; otherwise an intent bind
	 * starts on a fresh looper thread and completes later in mConnection.
	 */
	private void bindService() {
		mAccountSystemService = (IAccountSystemService) mContext
				.getSystemService("lewaaccountsystem");
		if (mAccountSystemService == null) {
			// A looper thread left from an earlier bind is interrupted before a new one is made;
			// any exception from that is swallowed.
			if (mMyThread != null) {
				try {
					mMyThread.interrupt();
				} catch (Exception e) {
				}
			}

			// getHandler, called in the bind below, spins until this thread's run has created its
			// handler.
			mMyThread = new MyThread();
			mMyThread.start();

			Intent intent = new Intent("com.obvitix.server.aidl.IAccountSystemService");
			begin = new CountDownLatch(1);
			mHasLewaAccountService = LewaUtils.bindService(mContext,
					mMyThread.getHandler(), intent, mConnection,
					Context.BIND_AUTO_CREATE);
			// On success, callers of isLocalServerConnected() block on the latch, made before the
			// bind, until onServiceConnected counts it down. On failure the latch is released and
			// the unused looper thread is stopped.
			if (!mHasLewaAccountService) {
				begin.countDown();
				mMyThread.quit();
			}
		} else {
			// Direct path: connect is made synchronously and begin is left alone, so
			// isLocalServerConnected does not wait.
			try {
				mAccountSystemService.connect(mChannel, mConnect);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Passes a null clientid, which StringUtils.isEmpty treats as empty, so only the presence of
	 * an open login id counts and the saved id is neither compared nor updated; true when the
	 * status is above LEWA_LOGIN_STATUS_LOGOUT.
	 */
	public boolean getLewaServiceLoginStatusL() {
		return (getLewaServiceLoginStatusL(null) > Constants.LEWA_LOGIN_STATUS_LOGOUT);
	}

	/**
	 * Returns LOGIN, ACCOUNT_CHANGE or LOGOUT, with LOGOUT as the default for no connection, a
	 * remote failure or an empty id from the service.
	 */
	public int getLewaServiceLoginStatusL(String clientid) {
		int res = Constants.LEWA_LOGIN_STATUS_LOGOUT;
		if (!isLocalServerConnected()) {
			Constants.LOGE("getLewaServiceLoginStatusL: not connected with service");
		} else {
			try {
				String openLoginId = mAccountSystemService.getOpenLoginIdL(mChannel, clientid);
				// With no client id, any non-empty id from the service means logged in.
				if (StringUtils.isEmpty(clientid)) {
					if (!StringUtils.isEmpty(openLoginId)) {
						res = Constants.LEWA_LOGIN_STATUS_LOGIN;
					}
				} else {
					// An empty id from the service leaves the cached id unchanged and the result
					// at LOGOUT.
					if (!StringUtils.isEmpty(openLoginId)) {
						// Same id as last saved: LOGIN.
						if (openLoginId.equals(mLastOpenLoginId)) {
							res = Constants.LEWA_LOGIN_STATUS_LOGIN;
						} else {
							// A new id is cached and persisted with commit, which writes
							// synchronously, and is reported once as ACCOUNT_CHANGE. For example,
							// saved x and returned y gives ACCOUNT_CHANGE, and the next call that
							// sees y again gives LOGIN.
							mLastOpenLoginId = openLoginId;
							SharedPreferences.Editor ed = PreferenceManager
									.getDefaultSharedPreferences(mContext).edit();
							ed.putString("last_open_login_id",
									mLastOpenLoginId);
							ed.commit();
							res = Constants.LEWA_LOGIN_STATUS_ACCOUNT_CHANGE;
						}
					}
				}
			} catch (RemoteException e) {
				Constants.LOGE("getLewaServiceLoginStatusL: e=" + e);
			}
		}
		return res;
	}

	/**
	 * uid and token go to the service unchanged under this channel; false when not connected or
	 * when the call throws.
	 */
	public boolean setLewaUidAndTokenL(int uid, java.lang.String token) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("setLewaUidAndTokenL: not connected with service");
		} else {
			try {
				result = mAccountSystemService.setLewaUidAndTokenL(mChannel,
						uid, token);
			} catch (RemoteException e) {
				Constants.LOGE("setLewaUidAndTokenL: e=" + e);
			}
		}
		return result;
	}

	/**
	 * false when not connected or when the remote call throws; otherwise the service's answer.
	 */
	public boolean kickUserL() {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("setLewaUidAndTokenL: not connected with service");
		} else {
			try {
				result = mAccountSystemService.kickUserL(mChannel);
			} catch (RemoteException e) {
				Constants.LOGE("setLewaUidAndTokenL: e=" + e);
			}
		}
		return result;
	}

	/**
	 * -1 marks no answer: either not connected or a RemoteException.
	 */
	public int getPUIDL() {
		int puid = -1;
		if (!isLocalServerConnected()) {
			Constants.LOGE("setLewaUidAndTokenL: not connected with service");
		} else {
			try {
				puid = mAccountSystemService.getPUIDL(mChannel);
			} catch (RemoteException e) {
				Constants.LOGE("setLewaUidAndTokenL: e=" + e);
			}
		}
		return puid;
	}

	/**
	 * null when not connected or when the call fails; clientid is passed through unchanged.
	 */
	public String getOpenDeviceIdL(String clientid) {
		String deviceId = null;
		if (!isLocalServerConnected()) {
			Constants.LOGE("getDeviceIdL: not connected with service");
		} else {
			try {
				deviceId = mAccountSystemService.getOpenDeviceIdL(mChannel, clientid);
			} catch (RemoteException e) {
				Constants.LOGE("getDeviceIdL: e=" + e);
			}
		}
		return deviceId;
	}
	
	/**
	 * The service supplies the intent, and true means startActivityForResult was actually called;
	 * the result then arrives in that activity's onActivityResult under requestCode.
	 */
	public boolean startLoginActivityForResultL(Activity activity, int requestCode) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("startLoginActivityForResultL: not connected with service");
		} else {
			Intent intent = null;
			try {
				intent = mAccountSystemService.getAccountLaunchIntentL(mChannel);
			} catch (RemoteException e) {
				Constants.LOGE("startLoginActivityForResultL: e=" + e);
			}
			if (intent != null) {
				// Checking queryIntentActivities first avoids the ActivityNotFoundException that
				// startActivityForResult throws when no activity matches; the three launchers
				// below repeat this check.
				if (mContext.getPackageManager().queryIntentActivities(intent,
						PackageManager.GET_ACTIVITIES).size() > 0) {
					activity.startActivityForResult(intent, requestCode);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Same flow as startLoginActivityForResultL, with the intent from getAccountViewIntentL.
	 */
	public boolean startAccountCenterActivityForResultL(Activity activity, int requestCode) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("startAccountCenterActivityForResultL: not connected with service");
		} else {
			Intent intent = null;
			try {
				intent = mAccountSystemService.getAccountViewIntentL(mChannel);
			} catch (RemoteException e) {
				Constants.LOGE("startAccountCenterActivityForResultL: e=" + e);
			}
			if (intent != null) {
				if (mContext.getPackageManager().queryIntentActivities(intent,
						PackageManager.GET_ACTIVITIES).size() > 0) {
					activity.startActivityForResult(intent, requestCode);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * This overload asks for an authorize intent for clientId; fullScreen is passed through to the
	 * service unchanged.
	 */
	public boolean startLoginActivityForResultL(Activity activity, int requestCode,
			String clientId, boolean fullScreen) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("startLoginActivityForResultL: not connected with service");
		} else {
			Intent intent = null;
			try {
				intent = mAccountSystemService.getAccountAuthorizeIntentL(mChannel, clientId, fullScreen);
			} catch (RemoteException e) {
				Constants.LOGE("startLoginActivityForResultL: e=" + e);
			}
			if (intent != null) {
				if (mContext.getPackageManager().queryIntentActivities(intent,
						PackageManager.GET_ACTIVITIES).size() > 0) {
					activity.startActivityForResult(intent, requestCode);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same launch flow, with the intent from getOffLineIntentL.
	 */
	public boolean startOffLineActivityForResultL(Activity activity,
            int requestCode) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("startOffLineActivityForResultL: not connected with service");
		} else {
			Intent intent = null;
			try {
				intent = mAccountSystemService.getOffLineIntentL(mChannel);
			} catch (RemoteException e) {
				Constants.LOGE("startOffLineActivityForResultL: e=" + e);
			}
			if (intent != null) {
				if (mContext.getPackageManager().queryIntentActivities(intent,
						PackageManager.GET_ACTIVITIES).size() > 0) {
					activity.startActivityForResult(intent, requestCode);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Sends shareType, shareCode and the channel as a FormData JSON payload; true only means send
	 * accepted the message, and any outcome is left to the callback that wraps handler.
	 */
	public boolean bindLewaAccountSystem(String shareType, String shareCode,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("bindLewaAccountSystem: not connected with service");
		} else {

			// Each call builds a fresh RemoteCallBack from this manager and the handler.
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("bindLewaAccountSystem");
			message.setCallBack(callBack);

			// numeric keys are FormData field ids
			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_BIND_ID, shareType);
			fd.addField(Constants.FIELD_ID_BIND_CODE, shareCode);
			fd.addField(Constants.FIELD_ID_CHANNEL, mChannel);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("bindLewaAccountSystem: e=" + e);
			}
		}
		return result;
	}

	/**
	 * Unlike the other senders, the caller's channel is both a form field and the channel passed
	 * to send, so the request goes out under that channel rather than mChannel.
	 */
	public boolean authorizeAccountSystem(String loginid, String passwd, String appid, String channel,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("authorizeAccountSystem: not connected with service");
		} else {

			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("authorizeAccountSystem");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_ACCOUNT, loginid);

			fd.addField(Constants.FIELD_ID_PASSWORD, passwd);

			fd.addField(Constants.FIELD_ID_CLIENT_ID, appid);
			fd.addField(Constants.FIELD_ID_CHANNEL, channel);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(channel, message);
			} catch (RemoteException e) {
				Constants.LOGE("authorizeAccountSystem: e=" + e);
			}
		}
		return result;
	}

	/**
	 * Wraps handler in a RemoteCallBack, so both public overloads reach the private method with an
	 * IRemoteCallBack.
	 */
	public boolean loginLewaAccountSystem(String loginid, String passwd,
			AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return loginLewaAccountSystem(loginid, passwd, callBack);
	}

	/**
	 * The cast selects the private overload; without it the call would resolve to this same method
	 * and recurse. It is checked at run time.
	 */
	public boolean loginLewaAccountSystem(String loginid, String passwd,
			LewaCallBack callBack) {
		return loginLewaAccountSystem(loginid, passwd,
				(IRemoteCallBack) callBack);
	}

	/**
	 * Sends the account, password and channel fields, but no client id, unlike
	 * authorizeAccountSystem.
	 */
	private boolean loginLewaAccountSystem(String loginid, String passwd,
			IRemoteCallBack callBack) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("loginLewaAccountSystem: not connected with service");
		} else {

			LewaMessage message = new LewaMessage();
			message.setFunction("loginLewaAccountSystem");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_ACCOUNT, loginid);

			fd.addField(Constants.FIELD_ID_PASSWORD, passwd);
			fd.addField(Constants.FIELD_ID_CHANNEL, mChannel);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("loginLewaAccountSystem: e=" + e);
			}
		}
		return result;
	}

	public boolean logoutLewaAccountSystem(AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return logoutLewaAccountSystem(callBack);
	}

	public boolean logoutLewaAccountSystem(LewaCallBack callBack) {
		return logoutLewaAccountSystem((IRemoteCallBack) callBack);
	}

	/**
	 * Logout carries no payload, only the function name and the callback.
	 */
	private boolean logoutLewaAccountSystem(IRemoteCallBack callBack) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("logoutLewaAccountSystem: not connected with service");
		} else {
			LewaMessage message = new LewaMessage();
			message.setFunction("logoutLewaAccountSystem");
			message.setCallBack(callBack);

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("logoutLewaAccountSystem: e=" + e);
			}
		}
		return result;
	}

	/**
	 * No field name is given, so the saved info is returned at once when present and the request
	 * is still sent.
	 */
	public BaseUserInfo getLewaAccountUserInfo(
			AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return getLewaAccountUserInfo("getLewaAccountUserInfo", null,
				callBack);
	}

	public BaseUserInfo getLewaAccountUserInfo(LewaCallBack callBack) {
		return getLewaAccountUserInfo("getLewaAccountUserInfo", null,
				callBack);
	}

	/**
	 * Passing a field name skips the saved read, so this returns null and any data arrives only
	 * through the callback; the gender, birthday and signature getters below work the same way.
	 */
	public BaseUserInfo getLewaAccountNickName(
			AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return getLewaAccountUserInfo("getLewaAccountNickName",
				"calias", callBack);
	}

	public BaseUserInfo getLewaAccountGender(AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return getLewaAccountUserInfo("getLewaAccountGender",
				"gender", callBack);
	}

	public BaseUserInfo getLewaAccountBirthday(AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return getLewaAccountUserInfo("getLewaAccountBirthday",
				"birthday", callBack);
	}

	public BaseUserInfo getLewaAccountSignature(AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return getLewaAccountUserInfo("getLewaAccountSignature",
				"signature", callBack);
	}

	/**
	 * Shared by all user-info getters; the result is a synchronous snapshot only when fieldName is
	 * empty.
	 */
	private BaseUserInfo getLewaAccountUserInfo(String function,
			String fieldName, IRemoteCallBack callBack) {
		BaseUserInfo userInfo = null;

		// Full LewaUserInfo is parsed only when the host package is "com.obvitix.account". Every
		// other package gets BaseUserInfo.
		boolean isFull = mChannel.equals("com.obvitix.account");

		if (!isLocalServerConnected()) {
			Constants.LOGE(function + "not connected with service");
		} else {

			// The full-info flag is set on either kind of callback before the message is sent.
			if (callBack instanceof LewaCallBack) {
				((LewaCallBack) callBack).setFullUserInfo(isFull);
			} else if (callBack instanceof RemoteCallBack) {
				((RemoteCallBack) callBack).setFullUserInfo(isFull);
			}

			LewaMessage message = new LewaMessage();
			message.setFunction(function);
			message.setCallBack(callBack);

			// The field name is the whole payload, sent as a plain string rather than JSON.
			if (!StringUtils.isEmpty(fieldName))
				message.setStringData(fieldName);

			try {
				if(StringUtils.isEmpty(fieldName)) {
					String result = mAccountSystemService.getSavedLewaAccountUserInfo(mChannel);
					if (result != null) {
						userInfo = isFull ? new LewaUserInfo(result)
								: new BaseUserInfo(result);
					}
				}
				// The send result is ignored; the return value reflects only the saved read.
				mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE(function + ": e=" + e);
				// If send throws, a saved result that was already parsed is discarded too, so the
				// caller gets null.
				userInfo = null;
			}
		}
		return userInfo;
	}

	/**
	 * Returns the saved list for addressid at once when present and still sends the request; the
	 * payload is the id in decimal, so 7 becomes "7".
	 */
	public AddressList getLewaAccountAddress(int addressid,
			AccountResponseHandler handler) {
		AddressList address = null;
		if (!isLocalServerConnected()) {
			Constants.LOGE("getLewaAccountAddress: not connected with service");
		} else {

			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("getLewaAccountAddress");
			message.setCallBack(callBack);
			message.setStringData(Integer.toString(addressid));

			try {
				String result = mAccountSystemService
						.getSavedLewaAccountAddress(mChannel, addressid);
				if (result != null) {
					address = new AddressList(result);
				}
				mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("getLewaAccountAddress: e=" + e);
				// If send fails, a cached address already parsed is dropped as well.
				address = null;
			}
		}
		return address;
	}

	/**
	 * Uses this package's channel as the default.
	 */
	public boolean getLewaAccessToken(String appid,
			AccountResponseHandler handler) {
		return getLewaAccessToken(appid, mChannel, handler);
	}

	public boolean getLewaAccessToken(String appid, String channel,
			AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return getLewaAccessToken(appid, channel, callBack);
	}

	public boolean getLewaAccessToken(String appid, LewaCallBack callBack) {
		return getLewaAccessToken(appid, mChannel, callBack);
	}

	public boolean getLewaAccessToken(String appid, String channel,
			LewaCallBack callBack) {
		return getLewaAccessToken(appid, channel, (IRemoteCallBack) callBack);
	}

	/**
	 * The channel goes into the request body, while send always uses mChannel; a request for
	 * another channel still goes out on this package's channel.
	 */
	private boolean getLewaAccessToken(String appid, String channel,
			IRemoteCallBack callBack) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("getLewaAccessToken: not connected with service");
		} else {
			LewaAccessTokenRequest request = new LewaAccessTokenRequest();
			request.setChannel(channel);
			request.setClientId(appid);
			LewaMessage message = new LewaMessage();
			message.setFunction("getLewaAccessToken");
			message.setCallBack(callBack);
			message.setStringData(request.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("getLewaAccessToken: e=" + e);
			}
		}
		return result;
	}

	/**
	 * Sends the account, verification code, password and nickname; no channel field is added.
	 */
	public boolean registerLewaAccountSystem(String loginid,
			String verificationcode, String passwd, String calias,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("registerLewaAccountSystem: not connected with service");
		} else {

			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("registerLewaAccountSystem");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_ACCOUNT, loginid);

			fd.addField(Constants.FIELD_ID_CODE, verificationcode);

			fd.addField(Constants.FIELD_ID_PASSWORD, passwd);
			fd.addField(Constants.FIELD_ID_NICKNAME, calias);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("registerLewaAccountSystem: e=" + e);
			}
		}
		return result;
	}

	/**
	 * The new password is sent under FIELD_ID_PASSWORD, beside the account and the code.
	 */
	public boolean recoverLewaAccountSystem(String loginid,
			String verificationcode, String newpwd,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("recoverLewaAccountSystem: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("recoverLewaAccountSystem");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_ACCOUNT, loginid);

			fd.addField(Constants.FIELD_ID_CODE, verificationcode);

			fd.addField(Constants.FIELD_ID_PASSWORD, newpwd);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("recoverLewaAccountSystem: e=" + e);
			}
		}
		return result;
	}

	/**
	 * The type field carries "pass"; the old password goes in FIELD_ID_PASSWORD and the new one in
	 * FIELD_ID_NEW_PASSWORD.
	 */
	public boolean modifyLewaAccountPassword(String oldpwd, String newpwd,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("modifyLewaAccountPassword: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("modifyLewaAccountPassword");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_TYPE, "pass");

			fd.addField(Constants.FIELD_ID_PASSWORD, oldpwd);
			fd.addField(Constants.FIELD_ID_NEW_PASSWORD, newpwd);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("modifyLewaAccountPassword: e=" + e);
			}
		}
		return result;
	}

	/**
	 * Each modify method tags its form with a type string naming the attribute, here "calias".
	 */
	public boolean modifyLewaAccountNickname(String newname,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("modifyLewaAccountNickname: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("modifyLewaAccountNickname");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_TYPE, "calias");

			fd.addField(Constants.FIELD_ID_NICKNAME, newname);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("modifyLewaAccountNickname: e=" + e);
			}
		}
		return result;
	}

	/**
	 * gender is sent as its decimal string, and no range is checked here.
	 */
	public boolean modifyLewaAccountGender(int gender,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("modifyLewaAccountGender: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("modifyLewaAccountGender");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_TYPE, "gender");

			fd.addField(Constants.FIELD_ID_GENDER, Integer.toString(gender));

			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("modifyLewaAccountGender: e=" + e);
			}
		}
		return result;
	}

	/**
	 * All four ints are sent as decimal strings without validation; for example, month 5 is sent
	 * as "5".
	 */
	public boolean modifyLewaAccountBirthday(int year, int month, int day,
			int display, AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("modifyLewaAccountBirthday: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("modifyLewaAccountBirthday");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_TYPE, "birthday");

			fd.addField(Constants.FIELD_ID_BIRTHYEAR, Integer.toString(year));

			fd.addField(Constants.FIELD_ID_BIRTHMONTH, Integer.toString(month));

			fd.addField(Constants.FIELD_ID_BIRTHDAY, Integer.toString(day));

			fd.addField(Constants.FIELD_ID_BIRTHDAYSHOW, Integer.toString(display));
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("modifyLewaAccountBirthday: e=" + e);
			}
		}
		return result;
	}

	/**
	 * The three ids are sent as decimal strings under the "city" type, unchecked.
	 */
	public boolean modifyLewaAccountCity(int province, int city, int area,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("modifyLewaAccountCity: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("modifyLewaAccountCity");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_TYPE, "city");
			fd.addField(Constants.FIELD_ID_PROVINCE, Integer.toString(province));
			fd.addField(Constants.FIELD_ID_CITY, Integer.toString(city));
			fd.addField(Constants.FIELD_ID_AREA, Integer.toString(area));
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("modifyLewaAccountCity: e=" + e);
			}
		}
		return result;
	}

	/**
	 * The signature string is sent as given, under the "signature" type.
	 */
	public boolean modifyLewaAccountSignature(String signature,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("modifyLewaAccountSignature: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("modifyLewaAccountSignature");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_TYPE, "signature");
			fd.addField(Constants.FIELD_ID_SIGNATURE, signature);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("modifyLewaAccountSignature: e=" + e);
			}
		}
		return result;
	}

	/**
	 * type is sent as its decimal string next to the account; for example, 2 becomes "2".
	 */
	public boolean resendVerifyCode(String loginid, int type,
			AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("resendVerifyCode: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("resendVerifyCode");
			message.setCallBack(callBack);

			FormData fd = new FormData();
			fd.addField(Constants.FIELD_ID_ACCOUNT, loginid);

			fd.addField(Constants.FIELD_ID_TYPE, String.valueOf(type));
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("resendVerifyCode: e=" + e);
			}
		}
		return result;
	}

	/**
	 * The caller builds the FormData and it is serialized as is; once connected, a null fd throws
	 * NullPointerException.
	 */
	public boolean validateInput(FormData fd, AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("validateInput: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("validateInput");
			message.setCallBack(callBack);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("validateInput: e=" + e);
			}
		}
		return result;
	}

	/**
	 * Same flow as validateInput, under the function name sendVerifyCode.
	 */
	public boolean sendVerifyCode(FormData fd, AccountResponseHandler handler) {
		boolean result = false;
		if (!isLocalServerConnected()) {
			Constants.LOGE("sendVerifyCode: not connected with service");
		} else {
			RemoteCallBack callBack = new RemoteCallBack(this, handler);

			LewaMessage message = new LewaMessage();
			message.setFunction("sendVerifyCode");
			message.setCallBack(callBack);
			message.setStringData(fd.getJSONString());

			try {
				result = mAccountSystemService.send(mChannel, message);
			} catch (RemoteException e) {
				Constants.LOGE("sendVerifyCode: e=" + e);
			}
		}
		return result;
	}

	public String setImageView(String url, ImageView imageView,
			AccountResponseHandler handler) {
		RemoteCallBack callBack = new RemoteCallBack(this, handler);
		return setImageView(url, imageView, callBack);
	}

	public String setImageView(String url, ImageView imageView,
			LewaCallBack callBack) {
		return setImageView(url, imageView, (IRemoteCallBack) callBack);
	}

	/**
	 * With a saved path, hands the callback an ImageInfo JSON holding the url and path, sends
	 * nothing and returns the path. Otherwise it sends the url and returns null, and the image
	 * then depends on the callback.
	 */
	private String setImageView(String url, ImageView imageView,
			IRemoteCallBack callBack) {
		String resultPath = null;
		if (!isLocalServerConnected()) {
			Constants.LOGE("setImageView: not connected with service");
		} else {
			// Before any lookup, LewaCallBack is given both the url and the view, while
			// RemoteCallBack gets only the view.
			if (callBack instanceof LewaCallBack) {
				((LewaCallBack) callBack).setImageView(url, imageView);
			} else if (callBack instanceof RemoteCallBack) {
				((RemoteCallBack) callBack).setImageView(imageView);
			}

			LewaMessage message = new LewaMessage();
			message.setFunction("setImageView");
			message.setCallBack(callBack);
			message.setStringData(url);

			try {
				resultPath = mAccountSystemService.getSavedImagePath(mChannel, url);
				if (resultPath != null) {
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setImageUrl(url);
					imageInfo.setImagePath(resultPath);

					if (callBack instanceof LewaCallBack) {
						((LewaCallBack) callBack).setImageView(imageInfo
								.getJSONString());
					} else if (callBack instanceof RemoteCallBack) {
						((RemoteCallBack) callBack).setImageView(imageInfo
								.getJSONString());
					}
				} else {
					mAccountSystemService.send(mChannel, message);
				}
			} catch (RemoteException e) {
				Constants.LOGE("setImageView: e=" + e);
				resultPath = null;
			}
		}
		return resultPath;
	}

	/**
	 * null when not connected or when the call fails, as distinct from whatever list the service
	 * returns.
	 */
	public List<String> getConnectedChannel() {
		List<String> channelList = null;
		if (!isLocalServerConnected()) {
			Constants.LOGE("getConnectedChannel: not connected with service");
		} else {
			try {
				channelList = mAccountSystemService.getConnectedChannel(mChannel);
			} catch (RemoteException e) {
				Constants.LOGE("getConnectedChannel: e=" + e);
			}
		}
		return channelList;
	}

	/**
	 * Every public operation gates on this. It blocks on the current latch, which waits only
	 * during a pending intent bind, and fails if the last bind failed. If the proxy is null or
	 * pingBinder reports the remote process gone, it rebinds once, waits again and fails if the
	 * binder is still not alive.
	 */
	public boolean isLocalServerConnected() {
		boolean result = true;
		try {
			// An interrupt ends the wait early; the stack trace is printed and the checks below
			// run anyway.
			begin.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A failed bind sticks: while this is false, no rebind is tried.
		if (!mHasLewaAccountService) {
			result = false;
		} else if (mAccountSystemService == null
				|| !mAccountSystemService.asBinder().pingBinder()) {
			// Rebinding may take either path in bindService; on the intent path it installs a new
			// latch, which the second await waits on.
			bindService();
			try {
				begin.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Only a live binder after the retry counts; a failed bind leaves the proxy as it was,
			// null or dead, which gives false.
			if (mAccountSystemService == null
					|| !mAccountSystemService.asBinder().pingBinder()) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Replaces any earlier listener; passing null stops logout calls from being forwarded.
	 */
	public void setLogoutListener(LogoutListener logoutListener) {
		mLogoutListener = logoutListener;
	}
}
