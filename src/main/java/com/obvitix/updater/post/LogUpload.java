/*
 * Uploads a file to the server's log upload endpoint, keyed by a uuid. startLogUpload builds the
 * URL with getUrl, attaches the file path and fixed headers, posts, and passes the body to parser.
 * parser fills the instance's single mRequestResult, and that shared object is returned on success
 * and null otherwise.
 */
package com.obvitix.updater.post;

import android.content.Context;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.http.HttpRequest;
import com.obvitix.updater.http.HttpResponse;
import com.obvitix.updater.http.HttpUtils;
import com.obvitix.updater.utils.LewaUtils;
import com.obvitix.updater.utils.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUpload {

	private final static String TAG = LogUpload.class.getSimpleName();
	private static final String URL_FUNCTION_FLOW = "upload";

	/**
	 * Parsed reply holding only the status code and message; getOkMessage returns the constant
	 * "OK", not text from the server.
	 */
	public static class RequestResult {

		private final static String STATUS = "status";
		private final static String MESSAGE = "msg";
		private final static String DATA = "data";

		public static final int STATUS_SUCCESS = 200;
		private final static String MESSAGE_OK = "OK";

		private int mCode;
		private String mMessage;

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
			return "status:" + mCode + " message:" + mMessage;
		}
	}

	/**
	 * Reused across calls, so a non-200 reply leaves the previous message in place.
	 */
	private RequestResult mRequestResult = new RequestResult();

	public static class Info {
		String uuid;
		String imei;
		String path;

		public String getUuid() {
			return uuid;
		}

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}

		public String getImei() {
			return imei;
		}

		public void setImei(String imei) {
			this.imei = imei;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}

	/**
	 * Produces base/ngapi/log/upload/uuid; a uuid of "u1" gives a path ending in /upload/u1, and a
	 * null uuid is appended as the text "null".
	 */
	public String getUrl(Info info) {
		StringBuilder sb = new StringBuilder();
		sb.append(HttpConfigure.LEWA_SERVER);
		sb.append("/").append(
				"ngapi");
		sb.append("/").append(
				"log");
		sb.append("/").append(
				URL_FUNCTION_FLOW);
		sb.append("/").append(info.uuid); // uuid
		return sb.toString();
	}

	public RequestResult startLogUpload(Context context, Info info,
			Map<String, String> url_parms) {
		HttpRequest request;
		request = new HttpRequest(
				HttpUtils.getUrlWithValueEncodeParas(getUrl(info), url_parms));
		// The request carries the file named by info.path instead of a parameter map;
		// HttpUtils.httpPost performs the send.
		request.setFilePath(info.path);
		request.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
		request.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
		request.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8");
		request.setUserAgent(LewaUtils.getUserAgent(context));
		HttpResponse resqResult = HttpUtils.httpPost(request);
		if (resqResult != null && parser(resqResult.getResponseBody())) {

			return mRequestResult;
		} else {
			return null;
		}
	}

	/*
	 * <tag>parser</tag> <desc>解析从server返回的json字符串</desc>
	 * <param>response</param> <return>boolean</return>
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
			// Status is stored first. Any value other than 200 leaves mMessage from the previous
			// reply and returns false, and a missing status or msg key is caught below with the
			// same false result.
			mRequestResult.mCode = result.getInt(RequestResult.STATUS);
			if (mRequestResult.mCode == RequestResult.STATUS_SUCCESS) {
				mRequestResult.mMessage = result
						.getString(RequestResult.MESSAGE);
				status = true;
				Log.e(TAG, "response: " + response);
			}else {
				Log.e(TAG, "parser: result is err");
			}
		} catch (JSONException e) {
			Log.e(TAG, "parser exception: e=" + e);
		}
		return status;
	}

}
