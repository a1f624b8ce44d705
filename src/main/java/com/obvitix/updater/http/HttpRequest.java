/*
 * Holds everything one HTTP call needs (url, header fields, form parameters or a body file) so
 * HttpUtils can read it back through the getters when it opens the connection. Nothing is sent
 * here; the object is filled by its setters first and then handed to httpGet or httpPost.
 */
package com.obvitix.updater.http;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to url. A POST sends the file set with setFilePath as its body, or else the form of
 * setParasMap.
 */
public class HttpRequest {
    private final String mUrl;
    /**
     * Header fields keyed by name. Setting the same name again replaces its value, and HttpUtils
     * copies every entry onto the connection.
     */
    private final Map<String, String> mRequestProperties = new HashMap<String, String>();
    private Map<String, String> mParasMap;
    private String mFilePath;

    public HttpRequest(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setRequestProperty(String field, String value) {
        mRequestProperties.put(field, value);
    }

    public Map<String, String> getRequestProperties() {
        return mRequestProperties;
    }

    public void setUserAgent(String userAgent) {
        setRequestProperty("User-Agent", userAgent);
    }

    public void setParasMap(Map<String, String> parasMap) {
        mParasMap = parasMap;
    }

    public Map<String, String> getParasMap() {
        return mParasMap;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }
}
