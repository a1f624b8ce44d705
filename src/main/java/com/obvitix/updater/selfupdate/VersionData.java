/*
 * An immutable holder, filled once through the constructor and read back through getters; toString
 * lists all three values for logging.
 */
package com.obvitix.updater.selfupdate;

/**
 * A newer version of this application offered for self-update: its version name, the APK's
 * download url and the description shown in the update dialog.
 */
public class VersionData {
    private String versionName;
    private String url;
    private String description;

    /**
     * No argument is checked, so any of the three may be null, and its getter then returns null.
     */
    public VersionData(String versionName, String url, String description) {
        this.versionName = versionName;
        this.url = url;
        this.description = description;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "VersionData[versionName=" + versionName + ", url=" + url + ", description="
                + description + "]";
    }
}
