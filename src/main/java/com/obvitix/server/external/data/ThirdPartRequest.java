/*
 * Holds a channel name and a forced flag, converted to and from JSON under the keys channel and
 * forced.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import org.json.JSONObject;

public class ThirdPartRequest extends JSONData {

	String channel;
	boolean forced;
	
	public ThirdPartRequest() {
		super();
	}

	public ThirdPartRequest(String data) {
		super(data);
	}

	public ThirdPartRequest(JSONObject jsonObject) {
		super(jsonObject);
	}

	@Override
	public void parseJSONObject(JSONObject jsonObject) {
		this.channel = JSONUtils.getString(jsonObject, "channel", null);
		// An absent forced reads as false, so only data that sets it true marks the request as
		// forced; a missing channel stays null.
		this.forced = JSONUtils.getBoolean(jsonObject, "forced", false);
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject res = new JSONObject();
		putValue(res, "channel", this.channel);
		putValue(res, "forced", this.forced);
		return res;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

}
