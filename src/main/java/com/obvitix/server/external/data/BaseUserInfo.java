/*
 * Holds an avatar string and a "calias" string and maps them to and from JSON keys of the same
 * names.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import org.json.JSONObject;

public class BaseUserInfo extends JSONData {

    private String avatar;

    private String calias;

    public BaseUserInfo() {
        super();
    }

    public BaseUserInfo(String data) {
        super(data);
    }

    public BaseUserInfo(JSONObject jsonObject) {
        super(jsonObject);
    }
    
    @Override
    public void parseJSONObject(JSONObject jsonObject) {
        // A missing key leaves the field null.
        avatar = JSONUtils.getString(jsonObject, "avatar", null);
        calias = JSONUtils.getString(jsonObject, "calias", null);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject res = new JSONObject();
        // For a null value, JSONObject.put removes the key, so null fields are left out of the
        // output.
        putValue(res, "avatar", avatar);
        putValue(res, "calias", calias);
        return res;
    }
    
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCalias() {
        return calias;
    }

    public void setCalias(String calias) {
        this.calias = calias;
    }
   
}
