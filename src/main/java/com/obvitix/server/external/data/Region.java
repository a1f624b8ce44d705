/*
 * Represents a region as a numeric id and a name, read from and written to JSON under the keys
 * region_id and region_name.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import org.json.JSONObject;

public class Region extends JSONData {
	int region_id;
	String region_name;
	public int getRegion_id() {
		return region_id;
	}
	public void setRegion_id(int region_id) {
		this.region_id = region_id;
	}
	public String getRegion_name() {
		return region_name;
	}
	public void setRegion_name(String region_name) {
		this.region_name = region_name;
	}
	public Region() {
		super();
	}

	public Region(String data) {
		super(data);
	}

	public Region(JSONObject jsonObject) {
		super(jsonObject);
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject res = new JSONObject();
		putValue(res, "region_id", this.region_id);
		putValue(res, "region_name", this.region_name);
		return res;
	}

	@Override
	public void parseJSONObject(JSONObject jsonObject) {
		// A missing region_id becomes 0, which cannot be told apart from a real id of 0; a missing
		// name stays null.
		this.region_id = JSONUtils.getInt(jsonObject, "region_id", 0);
		this.region_name = JSONUtils.getString(jsonObject, "region_name", null);
	}

}
