/*
 * Fetches release information for a package token and returns the server's data payload as text.
 * startVersionRelease builds the getinfo URL from the token and the app version and issues a GET.
 * parser then checks the status and copies msg and data into the instance's single mRequestResult,
 * whose data is returned on success.
 */
package com.obvitix.updater.post;

import android.content.Context;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.http.HttpRequest;
import com.obvitix.updater.http.HttpResponse;
import com.obvitix.updater.http.HttpUtils;
import com.obvitix.updater.utils.ContextUtils;
import com.obvitix.updater.utils.LewaUtils;
import com.obvitix.updater.utils.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionRelease {

    private final static String TAG = VersionRelease.class.getSimpleName();

    public static class RequestResult {

        private final static String STATUS = "status";
        private final static String MESSAGE = "msg";
        private final static String DATA = "data";

        public static final int STATUS_SUCCESS = 200;
        private final static String MESSAGE_OK = "OK";

        private int mCode;
        private String mMessage;
        private String data;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public int getCode() {
            return mCode;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getOkMessage() {
            return MESSAGE_OK;
        }

        @Override
        public String toString() {
            return "status:" + mCode + " message:" + mMessage + " data:" + data;
        }
    }

    private RequestResult mRequestResult =  new RequestResult();

    /**
     * Builds base/ngapi/upgrade/getinfo/token/versionName/versionCode. Token "t9" with version
     * "3.0" and code 30 gives a path ending in /getinfo/t9/3.0/30, and a null token becomes the
     * text "null".
     */
    public String getUrl(Context context,String token) {
        StringBuilder sb = new StringBuilder();
        sb.append(HttpConfigure.LEWA_SERVER);
        sb.append("/").append("ngapi");
        sb.append("/").append("upgrade");
        sb.append("/").append("getinfo");
        sb.append("/").append(token);
        sb.append("/").append(ContextUtils.getAppVersionName(context));
        sb.append("/").append(ContextUtils.getAppVersionCode(context));
        return sb.toString();
    }

    public String startVersionRelease(Context context,String token,Map<String,String> url_parms) {
        HttpRequest request;
        request = new HttpRequest(HttpUtils.getUrlWithValueEncodeParas(getUrl(context,token),url_parms));
        request.setUserAgent(LewaUtils.getUserAgent(context));
        HttpResponse resqResult = HttpUtils.httpGet(request);
        // A missing response, a null body, a non-200 status and a malformed reply all end in null,
        // with no exception to tell them apart.
        if (resqResult != null && parser(resqResult.getResponseBody())) {

            return mRequestResult.data;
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
            // The code is saved before the check, so after a non-200 reply getCode is current
            // while the message and data still hold the values of the last successful parse.
            mRequestResult.mCode = result.getInt(RequestResult.STATUS);
            if (mRequestResult.mCode == RequestResult.STATUS_SUCCESS) {
                mRequestResult.mMessage = result.getString(RequestResult.MESSAGE);
                // getString needs a non-null data key; if it is absent, the exception leaves
                // status false but mMessage already updated.
                mRequestResult.data = result.getString(RequestResult.DATA);
                status = true;
                Log.e(TAG, "code: " + mRequestResult.mCode
                        + ",message: " + mRequestResult.mMessage
                        + ", data: " + mRequestResult.data);
            }
        } catch (JSONException e) {
            Log.e(TAG, "parser exception: e=" + e);
        }
        return status;
    }

}
