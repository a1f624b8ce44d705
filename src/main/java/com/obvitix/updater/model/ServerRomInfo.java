/*
 * A bean filled field by field through setters from the server's reply, then validated with
 * checkData before use. toString prints every field for logging.
 */
package com.obvitix.updater.model;

import android.text.TextUtils;

/**
 * One package offered by the update server (latest_rom or latest_ota).
 */
public class ServerRomInfo {
    String md5;
    String size;
    String title;
    String token;
    String url;

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * True when every field is set.
     */
    public boolean checkData() {
        // A single field that is null or "" makes the entry unusable. For example, a missing token
        // gives false even when url and md5 are present.
        return !TextUtils.isEmpty(md5) && !TextUtils.isEmpty(size) && !TextUtils.isEmpty(title)
                && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(url);
    }

    @Override
    public String toString() {
        return "ServerRomInfo [md5=" + md5 + ", size=" + size + ", title=" + title + ", token="
                + token + ", url=" + url + "]";
    }
}
