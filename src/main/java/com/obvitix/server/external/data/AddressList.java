/*
 * Holds a province, city and area number together with a list of Region entries, and converts
 * between this object and the JSON keys of the same names. Parsing and serialising go through the
 * list helpers in JSONData.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import java.util.List;

import org.json.JSONObject;

public class AddressList extends JSONData {
    
    private List<Region> regioninfo;
    
    private int province;
    
    private int city;
    
    private int area;
    
    public List<Region> getRegioninfo() {
        return regioninfo;
    }

    public void setRegioninfo(List<Region> regioninfo) {
        this.regioninfo = regioninfo;
    }

    public int getProvince() {
        return province;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public AddressList() {
        super();
    }
    
    public AddressList(String data) {
        super(data);
    }
    
    public AddressList(JSONObject jsonObject) {
        super(jsonObject);
    }
    
    @Override
    public void parseJSONObject(JSONObject jsonObject) {
        // A missing key yields 0, so a 0 here cannot be told apart from an absent value.
        province = JSONUtils.getInt(jsonObject, "province", 0);
        city = JSONUtils.getInt(jsonObject, "city", 0);
        area = JSONUtils.getInt(jsonObject, "area", 0);
        // This is null when the key is absent, and elements that fail to parse are dropped from
        // the list.
        regioninfo = getJSONDataArray(jsonObject, "regioninfo", Region.class);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject res = new JSONObject();
        putValue(res, "province", province);
        putValue(res, "city", city);
        putValue(res, "area", area);
        // The three ints are always written, while a null region list leaves the "regioninfo" key
        // out entirely.
        putJSONDataArray(res, "regioninfo", regioninfo);
        return res;
    }

}
