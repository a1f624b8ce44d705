/*
 * Fetches upgrade data through VersionCheck, saves the raw response string in a per-model file
 * under /data/data/com.obvitix.updater/upgrade, and turns it into upgrade objects with
 * VersionCheck.parserData. parserUpgradeInfoUrl and parserLocalUpgradeFile both store their
 * result, null included, in the static mUpgradeInfo. parserUpgradeInfoStream parses a given file
 * without touching that cache.
 */
package com.obvitix.updater.utils;

import android.content.Context;

import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.http.NetException;
import com.obvitix.updater.model.LewaOS;
import com.obvitix.updater.model.LewaOSV2;
import com.obvitix.updater.post.VersionCheck;

import java.io.File;
import java.io.IOException;

public class VersionUpgradeParserV2 {
    private static final String TAG = VersionUpgradeParserV2.class.getSimpleName();

    /**
     * 缓存最新升级信息
     */
    public static LewaOSV2 mUpgradeInfo = null;

    /**
     * 获取之前检查升级时保存的信息
     * 
     * @return 升级信息
     */
    public static LewaOSV2 getUpgradeInfo() {
        return mUpgradeInfo;
    }

    /**
     * 设置之前检查升级时保存的信息
     * 
     * @return void
     */
    public static void setUpgradeInfo(LewaOSV2 upgradInfo) {
        mUpgradeInfo = upgradInfo;
    }

    /**
     * 检查本地升级信息文件
     */
    public static LewaOSV2 parserLocalUpgradeFile() {
        LewaOSV2 ret = null;
        String upgradeInfoFileName = FileConfigure.getUpgradeInfoFileNameV2(GlobalUtils.getModel());
        // This is the same path that parserUpgradeInfoUrl writes, so this call rereads the last
        // saved response.
        File upgradeInfoFile = FileManager.newFile("/data/data/com.obvitix.updater/upgrade", upgradeInfoFileName);
        try {
           String data = StreamTools.readFileToStr(upgradeInfoFile);
           VersionCheck vc = new VersionCheck();
           ret = vc.parserData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even after a failure, so a missing or unreadable file clears the cache to
        // null.
        setUpgradeInfo(ret);
        return ret;
    }

    /**
     * 获得服务器版本信息并解析
     * 
     * @param context
     * @return LewaOSV2 版本升级信息类
     * @throws NetException 
     */
    public static LewaOSV2 parserUpgradeInfoUrl(String url, Context context) throws NetException {
        LewaOSV2 ret = null;
        VersionCheck vc = new VersionCheck();
        // The request is built from HttpConfigure.getUrlParms(context). A NetException thrown here
        // reaches the caller before the cache is written.
        String data = vc.startVersionUpgrade(context, HttpConfigure.getUrlParms(context));
        if(data != null){
            String upgradeInfoFileName = FileConfigure.getUpgradeInfoFileNameV2(GlobalUtils.getModel());
            File upgradeInfoFile = FileManager.newFile("/data/data/com.obvitix.updater/upgrade", upgradeInfoFileName);
            try {
                // A failed write is only printed. The response is still parsed and returned, but
                // the saved file may then not match it, and parserLocalUpgradeFile would read that
                // file.
                StreamTools.writeStringToFile(data, upgradeInfoFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
         ret = vc.parserData(data);
        }
        // A null response leaves ret null, so the cache is cleared.
        setUpgradeInfo(ret);
        return ret;
    }

    /**
     * 读取文件并转换为LewaOS对象
     * 
     * @return
     */
    public static LewaOS parserUpgradeInfoStream(String file) throws IOException {
        // Unlike the other two methods, this one does not write mUpgradeInfo, and read or parse
        // failures are printed and give null.
        LewaOS ret = null;
        File upgradeInfoFile = new File(file);
        try {
            String data = StreamTools.readFileToStr(upgradeInfoFile);
            VersionCheck vc = new VersionCheck();
            ret = vc.parserData(data);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return ret;
    }
}
