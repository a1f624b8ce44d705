/*
 * Turns ANR and app-error broadcasts into crash reports and queues them on FotaQuene's handler.
 * Connectivity broadcasts ask the queue to send everything pending. Reports are filtered by
 * needReport: only a known package, and only within 30 days of the current build's time. Both
 * startPost variants only post a message, so the sending itself happens on the queue's handler.
 */
package com.obvitix.updater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;

import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.post.FotaHttpPost;
import com.obvitix.updater.post.FotaQuene;
import com.obvitix.updater.utils.ConnNetUtils;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.Log;

import java.util.Calendar;
import java.util.Date;

public class FotaPostReceiver extends BroadcastReceiver {

  private static final String TAG = FotaPostReceiver.class.getSimpleName();
    public static final String ACTION_ANR = "android.intent.action.ANR";
    public static final String ACTION_APP_ERROR = "lewa.intent.action.APP_ERROR";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "receive() " + intent.getAction());
        // ANR reports use type "NR" and app errors use "FC". A null package name never gets this
        // far, because needReport rejects it.
        if(intent.getAction().equals(ACTION_ANR)) {
            String packageName= intent.getStringExtra("app_name");
            if(needReport(packageName)) {
            FotaHttpPost.FotaData data = new FotaHttpPost.FotaData(SystemConfigure.getThirdPartySign(context),
                    GlobalUtils.getModel(), GlobalUtils.getCurrentVersion(), SystemConfigure.getPhoneIMEI(context), "NR", 
                    packageName==null?"":packageName);
          FotaPostReceiver.startPost(data, context);
            }
        } else if(intent.getAction().equals(ACTION_APP_ERROR)) {
            String packageName= intent.getStringExtra("app_name");
            if(needReport(packageName)) {
           FotaHttpPost.FotaData data = new FotaHttpPost.FotaData(SystemConfigure.getThirdPartySign(context),
                    GlobalUtils.getModel(), GlobalUtils.getCurrentVersion(), SystemConfigure.getPhoneIMEI(context), "FC", 
                    packageName==null?"":packageName);
          FotaPostReceiver.startPost(data, context);
            }
        } else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if(ConnNetUtils.checkNetworkState(context)) {
                startPost(context);
            }
        }
    }

    /**
     * Sends MSG_SEND so the queue flushes its stored reports. It does nothing when the queue has
     * no handler.
     */
    public synchronized void startPost(Context context) {
        if(FotaQuene.getInstance(context).getHandler()!=null) {
            Message msg = new Message();
            // post all queued reports
            msg.what = FotaQuene.MSG_SEND;
            FotaQuene.getInstance(context).getHandler().sendMessage(msg);
        }
    }
    /**
     * Sends MSG_NEW carrying one report. A null report, or a queue with no handler, means the
     * report is dropped.
     */
    public static synchronized void startPost(FotaHttpPost.FotaData data, Context context) {
        if (null != data && FotaQuene.getInstance(context).getHandler() != null) {
            Message msg = new Message();
            // post a single report
            msg.what = FotaQuene.MSG_NEW;
            msg.obj = data;
            FotaQuene.getInstance(context).getHandler().sendMessage(msg);
        }
    }

    /**
     * True only while now is before build time plus 30 days; a build stamped on day 0 is reported
     * through day 29 and stops at day 30. A null build time gives false.
     */
    private boolean compareDate() {
        boolean result = false;
        Date vt = GlobalUtils.getCurrentVersionTime();
        if (vt != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(vt);
            cal.add(Calendar.DATE, 30);
            Date now = new Date();
            if (now.compareTo(cal.getTime()) < 0) {
                result = true;
            }
        }
        return result;
        
    }
    /**
     * Order of the rules: any name with the app's own prefix; "com.android" names only on a system
     * GlobalUtils.isLewaSystem accepts; or the exact name "lewa". Everything else, and a null
     * name, gives false.
     */
    public boolean needReport(String packageName) {
        boolean result = false;
        if(null!=packageName&&compareDate()) {
            if(packageName.startsWith("com.obvitix")) {
                result = true;
            } else if(GlobalUtils.isLewaSystem()&&packageName.startsWith("com.android")) {
                result=true;
            } else if(packageName.equals("lewa")) {
                result = true;
            }
        }
        return result;
    }


}
