/*
 * Asks the server whether a newer ROM or OTA package exists and parses the answer into a LewaOSV2.
 * startVersionUpgrade builds the check URL from the ROM fingerprint hash and the app version and
 * issues a GET. It returns the raw data text once parser accepts the envelope, and the caller then
 * passes that text to parserData. parser stores its results in the instance's single
 * mRequestResult, which every call overwrites.
 */
package com.obvitix.updater.post;

import android.content.Context;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.http.HttpRequest;
import com.obvitix.updater.http.HttpResponse;
import com.obvitix.updater.http.HttpUtils;
import com.obvitix.updater.http.NetException;
import com.obvitix.updater.model.LewaOSV2;
import com.obvitix.updater.model.ServerRomInfo;
import com.obvitix.updater.utils.ContextUtils;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.LewaUtils;
import com.obvitix.updater.utils.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheck {

    private final static String TAG = VersionCheck.class.getSimpleName();

    /**
     * Envelope fields; data keeps the inner payload as text, for parserData to parse later.
     */
    public static class RequestResult {

        private final static String STATUS = "status";
        private final static String MESSAGE = "msg";
        private final static String DATA = "data";

        public static final int STATUS_SUCCESS = 200;
        private final static String MESSAGE_OK = "OK";

        private int mCode;
        private String mMessage;
        private String data;
        private String latestRom;
        private String latestOta;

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
     * Builds base/ngapi/upgrade/check/romHash/versionName/versionCode; with app version "3.0" and
     * code 30 the path ends in /3.0/30 after the fingerprint hash.
     */
    public String getUrl(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(HttpConfigure.LEWA_SERVER);
        sb.append("/").append("ngapi");
        sb.append("/").append("upgrade");
        sb.append("/").append("check");
        sb.append("/").append(GlobalUtils.getRomFingerMd5());
        sb.append("/").append(ContextUtils.getAppVersionName(context));
        sb.append("/").append(ContextUtils.getAppVersionCode(context));
        return sb.toString();
    }

    /**
     * There are two failure paths. A missing response or body throws NetException(1), while a body
     * that parser rejects, such as one with a non-200 status, yields null, so callers can tell a
     * network failure from a refusal.
     */
    public String startVersionUpgrade(Context context, Map<String, String> url_parms) throws NetException{
        HttpRequest request;
        request = new HttpRequest(HttpUtils.getUrlWithValueEncodeParas(getUrl(context),url_parms));
        request.setUserAgent(LewaUtils.getUserAgent(context));
        HttpResponse response = HttpUtils.httpGet(request);
        if(response != null && response.getResponseBody() != null) {
            if (response != null && parser(response.getResponseBody())) {
                return mRequestResult.data;
            }
        } else {
            throw new NetException(1);
        }
        return null;
    }

    /**
     * Returns null only when data is null or not a JSON object; otherwise it returns a LewaOSV2,
     * possibly with neither package set.
     */
    public LewaOSV2 parserData(String data) {
        if (data == null) {
            Log.e(TAG, "parser: response is null");
            return null;
        }
        LewaOSV2 lov = new LewaOSV2();
        JSONObject result;
        try {
            result = new JSONObject(data);
        } catch (JSONException e) {
            Log.e(TAG, "parser exception: e=" + e);
            return null;
        }
        // Each package is parsed in its own try, so a missing or malformed latest_rom does not
        // stop latest_ota from being read, and the other way round.
        try {
            JSONObject latestRom = result.getJSONObject("latest_rom");
            ServerRomInfo srif = new ServerRomInfo();
            srif.setMd5(latestRom.getString("md5"));
            // size must be a JSON number that fits an int; 1048576 becomes the string "1048576",
            // while a larger value or a non-number throws and skips this package.
            srif.setSize(String.valueOf(latestRom.getInt("size")));
            srif.setTitle(latestRom.getString("title"));
            srif.setToken(latestRom.getString("token"));
            srif.setUrl(latestRom.getString("url"));
            // This is set only after every key was read, so a package missing any of md5, size,
            // title, token or url is not attached.
            lov.setFullInfo(srif);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject latestOta = result.getJSONObject("latest_ota");
            ServerRomInfo srif = new ServerRomInfo();
            srif.setMd5(latestOta.getString("md5"));
            srif.setSize(String.valueOf(latestOta.getInt("size")));
            srif.setTitle(latestOta.getString("title"));
            srif.setToken(latestOta.getString("token"));
            srif.setUrl(latestOta.getString("url"));
            lov.setDiffInfo(srif);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return lov;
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
            mRequestResult.mCode = result.getInt(RequestResult.STATUS);
            if (mRequestResult.mCode == RequestResult.STATUS_SUCCESS) {
                mRequestResult.mMessage = result.getString(RequestResult.MESSAGE);
                // data is read with getString, and parserData later parses that text as a JSON
                // object, so the payload must yield JSON object text for parserData to succeed.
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
