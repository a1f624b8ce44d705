/*
 * Wraps a single list of strings stored under the JSON key "data".
 */
package com.obvitix.server.external.data;

import java.util.List;

import org.json.JSONObject;

public class ArrayStringData extends JSONData{

    private List<String> data;

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
    
    public ArrayStringData() {
        super();
    }
    
    public ArrayStringData(String data) {
        super(data);
    }
    
    public ArrayStringData(JSONObject jsonObject) {
        super(jsonObject);
    }
    
    @Override
    public void parseJSONObject(JSONObject jsonObject) {
        // This stays null when the key is absent rather than becoming an empty list.
        data = getStringArray(jsonObject, "data");
    }
    
    @Override
    public JSONObject getJSONObject() {
        JSONObject res = new JSONObject();
        // A null list leaves the key out, and an empty list writes an empty array.
        putArray(res, "data", data);
        return res;
    }

}
