/*
 * Holds an image URL and a path string and maps them to and from JSON keys of the same names.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import org.json.JSONObject;

public class ImageInfo extends JSONData {
    
    private String imageUrl;
    
    private String imagePath;
    
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public ImageInfo() {
        super();
    }
    
    public ImageInfo(String data) {
        super(data);
    }
    
    public ImageInfo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void parseJSONObject(JSONObject jsonObject) {
        // Either value stays null when its key is missing.
        imageUrl = JSONUtils.getString(jsonObject, "imageUrl", null);
        imagePath = JSONUtils.getString(jsonObject, "imagePath", null);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject res = new JSONObject();
        // A null field drops its key from the output.
        putValue(res, "imageUrl", imageUrl);
        putValue(res, "imagePath", imagePath);
        return res;
    }
    
}
