/*
 * A mutable model of one store app: identity, display data, download URLs, download progress,
 * install state and detail-page data. Two separate status fields exist: appStatus takes the
 * APP_STATUS_ values and status takes the STATUS_ values. The numeric values of those two sets
 * overlap, so each value only has meaning in its own field. Equality depends on package name
 * alone. The static NET_TOTAL and EFFECTIVE_TIME are shared by every instance, and
 * NetUtils.parseHead writes EFFECTIVE_TIME from an HTTP Expires header.
 */
package com.obvitix.updater.selfupdate;

import java.util.ArrayList;

public class App {
    /**
     * Values for appStatus, which starts at APP_STATUS_NORMAL.
     */
    public static final int APP_STATUS_NORMAL       =1;// 正常显示
    public static final int APP_STATUS_Recommend    =2;// 推荐显示

    /**
     * Values for status; STATUS_PAUSE is 1, the same number as APP_STATUS_NORMAL, so a bare int
     * cannot tell which set it came from.
     */
    public static final int STATUS_NORMAL           =0;// 正常显示
    public static final int STATUS_PAUSE            =1;// 暂停状态
    public static final int STATUS_DOWNLOAD         =2;// 正在下载

    /**
     * Static and mutable, so the value is class-wide rather than per app, and no synchronization
     * is shown.
     */
    public static int NET_TOTAL                     = 0;
    /**
     * Epoch milliseconds, 0 until NetUtils.parseHead handles a reply carrying a non-blank Expires
     * header; parseHead keeps it between one and twenty-four hours ahead of the time it runs.
     */
    public static long EFFECTIVE_TIME               = 0;

    private long id;// id
    private String name;//软件名
    private String iconURL;//图标URL
    private long size;//软件大小
    private String packageName;//包名
    private String downloadURL;// 下载 URL
    /**
     * Held apart from downloadURL, so one can change without losing the other.
     */
    private String realdownloadURL;// 真实下载 URL（被调整）
    private int status                              =STATUS_NORMAL;
    private int appStatus                           =APP_STATUS_NORMAL;
    private String source;
    private String reason;//推荐的原因文字
    /**
     * Starts at -1 and keeps that value until setDownId stores another.
     */
    private long downId                             =-1;//download 的id
    private boolean inInstall                       = false;

    private long downloadConut;//下载数量
    private String version;//版本
    private String detail_description;//app的详细介绍
    /**
     * The setter stores the caller's list and the getter returns that same object, so changes on
     * either side are shared.
     */
    private ArrayList<String> detail_imageUrlList;//app详细的 截图List

    /**
     * Starts at 0; the setter enforces no range.
     */
    private int progress                            = 0;//下载 进度
    private boolean isExists                        = false;//本地是否安装
    private boolean isDefault                       = false;//点击是否打开详情界面

    public boolean isInInstall() {
        return inInstall;
    }

    public void setInInstall(boolean inInstall) {
        this.inInstall = inInstall;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public String getRealdownloadURL() {
        return realdownloadURL;
    }

    public void setRealdownloadURL(String realdownloadURL) {
        this.realdownloadURL = realdownloadURL;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getDownId() {
        return downId;
    }

    public void setDownId(long downId) {
        this.downId = downId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isExists() {
        return isExists;
    }

    public void setExists(boolean isExists) {
        this.isExists = isExists;
    }

    public long getDownloadConut() {
        return downloadConut;
    }

    public void setDownloadConut(long downloadConut) {
        this.downloadConut = downloadConut;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDetail_description() {
        return detail_description;
    }
    public void setDetail_description(String detail_description) {
        this.detail_description = detail_description;
    }
    public ArrayList<String> getDetail_imageUrlList() {
        return detail_imageUrlList;
    }
    public void setDetail_imageUrlList(ArrayList<String> detail_imageUrlList) {
        this.detail_imageUrlList = detail_imageUrlList;
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getIconURL() {
        return iconURL;
    }
    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getDownloadURL() {
        return downloadURL;
    }
    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Two App objects with different ids but the same package, say "a.b", are equal. The other
     * object's packageName must be non-null, because equals is called on it; a null packageName on
     * this side simply yields false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof App) {
            App app = (App) obj;
            if (app.getPackageName().equals(this.packageName)) {
                return true;
            }
        }

        return false;
    }
}
