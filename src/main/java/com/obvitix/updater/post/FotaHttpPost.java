/*
 * Sends one FOTA event record to the report server as an HTTP POST and tells registered listeners
 * whether it worked. A FotaData carries the event. sendData maps its fields to request parameters,
 * posts them to the URL built by getUrl, and calls onSuccess or onFailed on each listener on the
 * same thread. sendDataSync and run wrap sendData for use on another thread, and getVersion pulls
 * a version-like string out of a package file name.
 */
package com.obvitix.updater.post;

import android.content.Context;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.http.HttpRequest;
import com.obvitix.updater.http.HttpResponse;
import com.obvitix.updater.http.HttpUtils;
import com.obvitix.updater.utils.ContextUtils;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FotaHttpPost implements Runnable {
    /**
	 * key
	 */
    public static final String KEY_HASH = "hash";
    public static final String KEY_MODEL = "model";
    public static final String KEY_VERSION = "version";
    public static final String KEY_FILE_NAME = "filename";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_ENAME = "ename";
    public static final String KEY_STATUS = "status";
    public static final String KEY_USERAGENT = "User_Agent";

    public static final String REPORT_API = "/reportapi/event";

    private static final String TAG = FotaHttpPost.class.getSimpleName();

    /**
     * One report record, where ename holds an event name and status its outcome. For the NR and FC
     * events, sendData sends status as the app value instead.
     */
    public static class FotaData {
        public static final String EVENT_DOWLOAD = "download";
        public static final String EVENT_UPDATE = "upgrade";
        
        public static final String EVENT_ANR = "NR";
        public static final String EVENT_FC  = "FC";
        
        public static final String STATUS_OK = "ok";
        public static final String STATUS_CANCEL = "cancel";
        public static final String STATUS_FAILED = "failed";
        
        public static final String STATUS_BEGIN = "begin";
        public static final String STATUS_END = "end";

        public String hash;
        public String model;
        public String version;
        public String fileName;
        public String imei;
        public String ename;
        public String status;

        public FotaData() {
        }

        /**
         * This form leaves fileName null; sendData then sends "" for it, and savePostToJson stores
         * "".
         */
        public FotaData(String hash, String model, String version,
                String imei, String ename, String status) {
            this.hash = hash;
            this.model = model;
            this.version = version;
            this.imei = imei;
            this.ename = ename;
            this.status = status;
        }

        public FotaData(String hash, String model, String version,
                String fname, String imei, String ename, String status) {
            this(hash, model, version, imei, ename, status);
            fileName = fname;
        }

        @Override
        public String toString() {
            return "hash:" + hash + " model:" + model + " version:" + version
                    + " filename:" + fileName + " imei:" + imei + " ename:"
                    + ename + " status:" + status;
        }

    }

    public interface PostStateListener {
        void onSuccess(FotaData data);

        void onFailed(FotaData data);
    }

    private ArrayList<PostStateListener> mListeners = new ArrayList<FotaHttpPost.PostStateListener>();
    /**
     * The constructor replaces mUrl with getUrl(context), and FotaQuene replaces mUserAgent
     * through setUserAgent after construction.
     */
    String mUrl = "http://fota.beta.updater.example" + REPORT_API;
    String mUserAgent = "LewaApi/1.0-1 (Android 4.0.4; Model HUAWEI_C8813_JB; LeWa_13.10.28) com.obvitix.updater/1 ClientID/00000000-0000-0000-0000-000000000000";
    String mAccept = "application/xml";

    public FotaHttpPost(Context context) {
        setUrl(getUrl(context));
    }

    public void regirstPostStateListener(PostStateListener listener) {
        mListeners.add(listener);
    }

    public void unregirstPostStateListener(PostStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The last record given to sendDataSync, which run sends.
     */
    private FotaData mData;

    public synchronized void setUrl(String url) {
        mUrl = url;
    }

    public synchronized void setUserAgent(String agent) {
        mUserAgent = agent;
    }

    /**
     * Despite the name, this returns at once. The POST runs on a new thread, and listener
     * callbacks arrive on that thread.
     */
    public void sendDataSync(final FotaData data) {
        synchronized (this) {
            this.mData = data;
        }
        // Each thread sends the data of its own call, so a later call does not replace it.
        new Thread(new Runnable() {
            public void run() {
                sendData(data);
            }
        }).start();
        return;
    }
    
    public static String getUrl(Context context) {
        // The path is the server base, then ngapi/report/event, then the ROM fingerprint MD5, the
        // app version name and the app version code, each after a slash. HttpConfigure's
        // parameters are then added with encoded values.
        StringBuilder sb = new StringBuilder();
        sb.append(HttpConfigure.LEWA_SERVER);
        sb.append("/").append("ngapi");
        sb.append("/").append("report");
        sb.append("/").append("event");
        sb.append("/").append(GlobalUtils.getRomFingerMd5());
        sb.append("/").append(ContextUtils.getAppVersionName(context)); // for
                                                                        // version
        sb.append("/").append(ContextUtils.getAppVersionCode(context));
        return HttpUtils.getUrlWithValueEncodeParas(sb.toString(),
                HttpConfigure.getUrlParms(context));
    }
    
    public void sendData(FotaData data) {
        Log.d(TAG, "" + data);

        HttpRequest request = new HttpRequest(mUrl);
        request.setRequestProperty("Accept", mAccept);
        request.setUserAgent(mUserAgent);
        Map<String, String> parasMap = new HashMap<String, String>();
        // Only file name, IMEI, app and ename are sent; hash, model and version are not part of
        // the request.
        parasMap.put(KEY_FILE_NAME, data.fileName == null ? "" : data.fileName);
        parasMap.put(KEY_IMEI, data.imei);
        // Ordinary events send this app's package as app and join the event and status, so ename
        // download with status ok is sent as download_ok. NR and FC events send status as app and
        // leave ename unchanged.
        if (!FotaData.EVENT_ANR.equals(data.ename)
                && !FotaData.EVENT_FC.equals(data.ename)) {
            parasMap.put("app", "com.obvitix.updater");
            parasMap.put(KEY_ENAME, data.ename + "_" + data.status);
        } else {
            parasMap.put("app", data.status);
            parasMap.put(KEY_ENAME, data.ename);
        }

        request.setParasMap(parasMap);

        HttpResponse ret = HttpUtils.httpPost(request);
        // A missing response or any code other than 200 counts as failure. Listeners are told in
        // registration order, and the body is not read.
        if (ret == null || ret.getResponseCode() != HttpURLConnection.HTTP_OK) {
            for (PostStateListener l : mListeners) {
                l.onFailed(data);
            }
            return;
        }

        for (PostStateListener l : mListeners) {
            l.onSuccess(data);
        }
        Log.d(TAG, "send sucess ret " + ret.getResponseBody());

    }

    /**
     * True only when the response is a JSON object whose status field reads as the integer 200.
     * Null input, bad JSON or a missing status give false.
     */
    public boolean parser(String response) {
        boolean ret = false;

        Log.e(TAG, "response:" + response);
        if (response == null) {
            Log.e(TAG, "parser: response is null");
            return ret;
        }

        try {
            JSONObject json = new JSONObject(response);
            if (json.getInt("status") == 200) {
                ret = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "parser exception: e=" + e);
        }
        return ret;
    }

    @Override
    public void run() {
        sendData(mData);
    }
    
    // Returns the last yy.mm.dd-like match in the file name
    public static String getVersion(String file_name) {
        String versionString = null;
        // The dots are not escaped, so any character may separate the three two-digit groups, as
        // in 12x05y07. The loop keeps overwriting the result, and null means no match.
        Pattern pattern = Pattern
                .compile("\\d\\d.[0-1]\\d.[0-3]\\d");
        Matcher matcher = pattern.matcher(file_name);
        while (matcher.find()) {
            versionString = matcher.group();
        }
        return versionString;
    }
}
