/*
 * Registers a log with the server and reads back a uuid and an is_wanted flag. A caller fills an
 * Info, then calls startLogRegirster. That method builds the path with getUrl, posts the Info
 * fields as form parameters and hands the response body to parser. parser writes into the single
 * mRequestResult held by this instance. startLogRegirster returns that same object on success or
 * null otherwise, so each call overwrites what an earlier call returned.
 */
package com.obvitix.updater.post;

import android.content.Context;
import android.text.TextUtils;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.http.HttpRequest;
import com.obvitix.updater.http.HttpResponse;
import com.obvitix.updater.http.HttpUtils;
import com.obvitix.updater.utils.LewaUtils;
import com.obvitix.updater.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogRegirster {

    private final static String TAG = LogRegirster.class.getSimpleName();
    private static final String URL_FUNCTION_FLOW = "register";

    /**
     * Holds the parsed server reply; code and message are written only by the enclosing class's
     * parser, while uuid and the needed flag also have public setters.
     */
    public static class RequestResult {

        /**
         * JSON keys read by parser; STATUS_SUCCESS is compared with the JSON status field, not
         * with any HTTP response code.
         */
        private final static String STATUS = "status";
        private final static String MESSAGE = "msg";
        private final static String DATA= "data";
        private static final String UUID = "uuid";
        private static final String IS_NEEDED = "is_wanted";

        public static final int STATUS_SUCCESS = 200;
        private final static String MESSAGE_OK = "OK";

        private int mCode;
        private String mMessage;
        private String mUuid;
        private boolean mIsNeeded;
        
        public String getUuid() {
            return mUuid;
        }
        public void setUuid(String mUuid) {
            this.mUuid = mUuid;
        }
        public boolean isIsNeeded() {
            return mIsNeeded;
        }
        public void setIsNeeded(boolean mIsNeeded) {
            this.mIsNeeded = mIsNeeded;
        }
        public int getCode() {
            return mCode;
        }

        public String getMessage() {
            return mMessage;
        }

        /**
         * Returns the constant "OK" whatever the server sent, so callers can compare it with
         * getMessage.
         */
        public String getOkMessage() {
            return MESSAGE_OK;
        }
        @Override
        public String toString() {
            return "status:" + mCode + 
                   " message:" + mMessage + 
                   " uuid:" + mUuid + 
                   " needed:" + mIsNeeded;
        }
    }
    
    /**
     * One result object per instance, reused by every parse; fields that a later parse does not
     * reach keep their earlier values.
     */
    private RequestResult mRequestResult =  new RequestResult();

    /**
     * Request inputs; the fields are package-private and are read directly by getUrl and
     * startLogRegirster rather than through the getters.
     */
    public static class Info{
        String token;
        int errcode;
        String uname;
        String version_name;
        int version_code;
        long timestamp;
        String device_id;
        String imei;
        
        public String getToken() {
            return token;
        }
        public void setToken(String token) {
            this.token = token;
        }
        public int getErrcode() {
            return errcode;
        }
        public void setErrcode(int errcode) {
            this.errcode = errcode;
        }
        public String getUname() {
            return uname;
        }
        public void setUname(String uname) {
            this.uname = uname;
        }
        public String getVersion_name() {
            return version_name;
        }
        public void setVersion_name(String version_name) {
            this.version_name = version_name;
        }
        public int getVersion_code() {
            return version_code;
        }
        public void setVersion_code(int version_code) {
            this.version_code = version_code;
        }
        public long getTimestamp() {
            return timestamp;
        }
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
        public String getDevice_id() {
            return device_id;
        }
        public void setDevice_id(String device_id) {
            this.device_id = device_id;
        }
        public String getImei() {
            return imei;
        }
        public void setImei(String imei) {
            this.imei = imei;
        }
    }

    /**
     * Builds base/ngapi/log/register/token/version_name/version_code. For token "abc",
     * version_name "2.1" and version_code 5 the path ends in /register/abc/2.1/5. Values are
     * appended as they are, so a null token becomes the text "null".
     */
    public String getUrl(Info info) {
        StringBuilder sb = new StringBuilder();
        sb.append(HttpConfigure.LEWA_SERVER);
        sb.append("/").append("ngapi");
        sb.append("/").append("log");
        sb.append("/").append(URL_FUNCTION_FLOW);
        sb.append("/").append(info.token);         // token
        sb.append("/").append(info.version_name);         // version_name
        sb.append("/").append(info.version_code);         // version_code
        return sb.toString();
    }

    /**
     * url_parms go onto the URL through HttpUtils, while the Info fields travel as POST
     * parameters; version_code appears only in the path, and version_name appears both in the path
     * and in the body as app_version.
     */
    public RequestResult startLogRegirster(Context context,Info info,Map<String,String> url_parms) {
        HttpRequest request;
        request = new HttpRequest(
                HttpUtils.getUrlWithValueEncodeParas(getUrl(info),url_parms));
        Map<String,String> parms = new HashMap<String,String>();
        parms.put("token", info.token);
        parms.put("errcode", String.valueOf(info.errcode));
        parms.put("uname", info.uname);
        parms.put("app_version", info.version_name);
        parms.put("timestamp", String.valueOf(info.timestamp));
        // device_hash is left out entirely when device_id is null or empty, while the other keys
        // are always put, even when their values are null.
        if (!TextUtils.isEmpty(info.device_id)) {
            parms.put("device_hash", info.device_id);
        }
        parms.put("imei", info.imei);
        request.setParasMap(parms);
        request.setUserAgent(LewaUtils.getUserAgent(context));
        HttpResponse resqResult = HttpUtils.httpPost(request);
        // Null is returned both when no response came back and when parser rejects the body, so
        // callers cannot tell the two cases apart.
        if (resqResult != null && parser(resqResult.getResponseBody())) {

            return mRequestResult;
        } else {
            return null;
        }
    }

    /*
     * <tag>parser</tag> <desc>解析从server返回的json字符串</desc>
     * <param>response</param>
     * <return>boolean</return>
     */
    public boolean parser(String response) {
        JSONObject result;

        boolean status = false;
        Log.e(TAG, "response:" + response);
        if (response == null) {
            Log.e(TAG, "parser: response is null");
            return false;
        }

        try {
            result = new JSONObject(response);
            // The code is stored before the success check, so after a non-200 status getCode
            // reflects the new reply while message, uuid and the needed flag still hold the
            // previous call's values.
            mRequestResult.mCode = result.getInt(RequestResult.STATUS);
            if (mRequestResult.mCode == RequestResult.STATUS_SUCCESS) {
                mRequestResult.mMessage = result.getString(RequestResult.MESSAGE);
                // A missing msg, data, uuid or is_wanted throws and lands in the catch with status
                // still false, but fields assigned before the failing key stay updated.
                JSONObject parser_result = result.getJSONObject(RequestResult.DATA);
                mRequestResult.mUuid = parser_result.getString(RequestResult.UUID);
                mRequestResult.mIsNeeded = parser_result.getBoolean(RequestResult.IS_NEEDED);
                status = true;
                Log.e(TAG, "code: " + mRequestResult.mCode
                        + ",message: " + mRequestResult.mMessage
                        + ", uid: " + mRequestResult.mUuid
                        + ", is needed: " + mRequestResult.mIsNeeded);
            }
        } catch (JSONException e) {
            Log.e(TAG, "parser exception: e=" + e);
        }
        return status;
    }

}
