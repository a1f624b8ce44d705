/*
 * Provides the base for objects that convert to and from org.json. Each subclass implements
 * parseJSONObject and getJSONObject, and the helpers here handle string lists and nested JSONData
 * arrays. The constructors call parseJSONObject immediately. A field initializer in a subclass
 * would run after that call and overwrite the parsed value.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONData {
    
    public JSONData() {  
        
    }
    
    /**
     * A null or unparseable string is ignored, leaving every field at its Java default.
     */
    public JSONData(String data) {
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                parseJSONObject(jsonObject);
            } catch (JSONException e) { }     
        }
    }
    
    /**
     * The object is handed to parseJSONObject without a null check.
     */
    public JSONData(JSONObject jsonObject) {
        parseJSONObject(jsonObject);
    }
    
    public abstract JSONObject getJSONObject();
    
    public abstract void parseJSONObject(JSONObject jsonObject);
    
    public String getJSONString() {
        JSONObject jo = getJSONObject();
        return jo == null ? null : jo.toString();
    }
    
    /**
     * Copies the string array into a list, returning null when the key is absent.
     */
    public List<String> getStringArray(JSONObject jsonObject, String key) {
        List<String> res = null;
        String[] data = JSONUtils.getStringArray(jsonObject, key, null);
        if (data != null) {
            res = new ArrayList<String>();
            for (int i = 0; i < data.length; i ++) {
                res.add(data[i]);
            }
        }
        return res;
    }
    
    /**
     * A JSONException is swallowed, and a null value removes the key instead of storing it.
     */
    public void putValue(JSONObject jo, String key, Object value) {
        try {
            jo.put(key, value);
        } catch (JSONException e) { }
    }
    
    public void putValue(JSONArray ja, Object value) {
        ja.put(value);
    }
    
    /**
     * Elements go into the array as-is, and a null list leaves the key out.
     */
    public <T> void putArray(JSONObject jo, String key, List<T> list) {
        if (list != null) {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                putValue(ja, list.get(i));
            }
            try {
                jo.put(key, ja);
            } catch (JSONException e) { }
        }
    }
    
    /**
     * Each element is built with clazz.newInstance, so T needs an accessible no-argument
     * constructor. An element that is not an object, or a failed instantiation, is skipped. For
     * instance, a three-item array whose second item is a string yields a list of two.
     */
    public <T extends JSONData> List<T> getJSONDataArray(JSONObject jo , String key, Class<T> clazz) {
        List<T> res = null;
        JSONArray ja = JSONUtils.getJSONArray(jo, key, null);
        if (ja != null) {
            res = new ArrayList<T>();
            for (int i = 0; i < ja.length(); i++) {
                try {
                    T jsondata =  clazz.newInstance();
                    jsondata.parseJSONObject(ja.getJSONObject(i));
                    res.add(jsondata);
                } catch (JSONException | InstantiationException | IllegalAccessException e) { }
            }
        }
        return res;
    }
    
    /**
     * Each element becomes a nested object through its own getJSONObject, and a null list leaves
     * the key out.
     */
    public <T extends JSONData> void putJSONDataArray(JSONObject jo, String key, List<T> list) {
        if (list != null) {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONData jsondata = list.get(i);
                putValue(ja, jsondata.getJSONObject());
            }
            try {
                jo.put(key, ja);
            } catch (JSONException e) { }
        }
    }
    
}
