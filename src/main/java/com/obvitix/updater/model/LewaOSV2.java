/*
 * Holds the server's full and diff ROM records and turns either one into a DownloadInfo on
 * request. getAutoPackage picks between the two by root state and sales channel, and falls back to
 * the other kind when the preferred one is absent. The diff record takes precedence for the
 * reported new version, and every getter returns null when its record is unset.
 */
package com.obvitix.updater.model;

import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.LewaUtils;
import com.obvitix.updater.utils.Properties;

public class LewaOSV2 extends LewaOS {

    ServerRomInfo fullInfo;
    ServerRomInfo diffInfo;

    public ServerRomInfo getFullInfo() {
        return fullInfo;
    }

    public void setFullInfo(ServerRomInfo fullInfo) {
        this.fullInfo = fullInfo;
    }

    public ServerRomInfo getDiffInfo() {
        return diffInfo;
    }

    public void setDiffInfo(ServerRomInfo diffInfo) {
        this.diffInfo = diffInfo;
    }

    /**
     * Rooted devices outside the B2C channel try the full package first, and all other devices try
     * the diff first. Either way the other kind is the fallback, so null comes back only when both
     * records are null.
     */
    @Override
    public DownloadInfo getAutoPackage(String version) {
        DownloadInfo auto;

        if (LewaUtils.isRooted() && !isB2cUser()) {
            auto = getFullPackage();
            if (auto == null)
                auto = getMatchDiffPackage(version);
        } else {
            auto = getMatchDiffPackage(version);
            if (auto == null)
                auto = getFullPackage();
        }
        return auto;
    }

    @Override
    public DownloadInfo getMatchDiffPackage(String version) {
        // Null when no diff record is set; both version and token are filled from the record's
        // token.
        DownloadInfo diff = null;
        if (diffInfo != null) {
            diff = new DownloadInfo();
            diff.setPackSize(diffInfo.size);
            diff.setDownloadURL(diffInfo.url);
            diff.setHashCode(diffInfo.md5);
            diff.setPackageType(DownloadInfo.PACKAGE_DIFF);
            diff.setVersion(diffInfo.token);
            diff.setTitle(diffInfo.title);
            diff.setToken(diffInfo.token);
        }
        return diff;
    }

    @Override
    public DownloadInfo getFullPackage() {
        DownloadInfo full = null;
        if (fullInfo != null) {
            full = new DownloadInfo();
            full.setPackSize(fullInfo.size);
            full.setDownloadURL(fullInfo.url);
            full.setHashCode(fullInfo.md5);
            full.setPackageType(DownloadInfo.PACKAGE_FULL);
            full.setVersion(fullInfo.token);
            full.setTitle(fullInfo.title);
            full.setToken(fullInfo.token);
        }
        return full;
    }

    @Override
    public boolean isDataRight() {
        return fullInfo != null && diffInfo != null && fullInfo.checkData()
                && diffInfo.checkData();
    }

    @Override
    public boolean isHaveNewVersion() {
        // The test is exact string equality with the running version, so any difference, older or
        // newer, counts as new; a null or empty new version never does.
        String newVersion = getNewVersion();
        String curVersion = GlobalUtils.getCurrentVersion();
        return newVersion != null
                && !"".equals(newVersion)
                && !curVersion.equals(newVersion);

    }

    @Override
    public String toString() {
        return "full:" + fullInfo + " diff:" + diffInfo;
    }

    @Override
    public String getDiffDownloadURLs() {
        return diffInfo == null ? null : diffInfo.url;
    }

    @Override
    public String getDiffHashCodes() {
        return diffInfo == null ? null : diffInfo.md5;
    }

    @Override
    public String getDiffSizes() {
        return diffInfo == null ? null : diffInfo.size;
    }

    @Override
    public String getNewVersion() {
        // The diff title wins whenever a diff record exists, even when the full record is also
        // set.
        return diffInfo != null ? diffInfo.title
                : fullInfo != null ? fullInfo.title : null;
    }

    @Override
    public String getFullPackSize() {
        return fullInfo == null ? null : fullInfo.size;
    }

    @Override
    public String getFullHashCode() {
        return fullInfo == null ? null : fullInfo.md5;
    }

    @Override
    public String getFullDownloadURL() {
        return fullInfo == null ? null : fullInfo.url;
    }

    public static boolean isB2cUser() {
        // True only when the system property is exactly B2C; a missing property gives false.
        return "B2C".equals(Properties.get("ro.sys.channeltype"));
    }
}
