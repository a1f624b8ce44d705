/*
 * Holds the channel and clientId of an access token request and converts them to and from a
 * JSONObject through the JSONData hooks. parseJSONObject reads both keys as strings, and
 * getJSONObject writes them back under the same keys.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import org.json.JSONObject;

public class LewaAccessTokenRequest extends JSONData {
	String channel;
	String clientId;
	
	public LewaAccessTokenRequest() {
		super();
	}
	
	public LewaAccessTokenRequest(String data) {
		super(data);
	}

	public LewaAccessTokenRequest(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	@Override
	public void parseJSONObject(JSONObject jsonObject) {
		// A missing key leaves its field null rather than failing the parse.
		channel = JSONUtils.getString(jsonObject, "channel", null);
		clientId = JSONUtils.getString(jsonObject, "clientId", null);
		
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject res = new JSONObject();
		putValue(res,"channel",channel);
		putValue(res,"clientId",clientId);
		return res;
	}
	
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	
}
