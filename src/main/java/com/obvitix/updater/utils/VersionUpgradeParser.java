/*
 * Reads an upgrade description in XML into a LewaOS object, either from a server URL or from the
 * copy of that response saved under /data/data/com.obvitix.updater/upgrade in a file named for the
 * device model. parserUpgradeInfoUrl downloads into that file and then parses the file, so
 * parserLocalUpgradeFile can reparse the same data later. Both paths end in the InputStream
 * overload of parserUpgradeInfoStream, which walks the document with an XmlPullParser and stores
 * its result, null included, in the static mUpgradeInfo. parseCurrentVersionInfo reads only the
 * title and picture link and leaves that cache alone.
 */
package com.obvitix.updater.utils;

import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.model.LewaOS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 获取服务器版本信息且解析xml文件 
 */
public class VersionUpgradeParser {
    private static final String TAG = VersionUpgradeParser.class.getSimpleName();
    
    /**
     * 缓存最新升级信息
     */
    public static LewaOS mUpgradeInfo = null;
    
    /**
     * 获取之前检查升级时保存的信息
     * @return 升级信息
     */
    public static LewaOS getUpgradeInfo() {
        return mUpgradeInfo;
    }
    
    /**
     * 设置之前检查升级时保存的信息
     * 
     * @param upgradInfo 升级信息
     */
    public static void setUpgradeInfo(LewaOS upgradInfo) {
        mUpgradeInfo = upgradInfo;
    }
    
    /**
     * 检查本地升级信息文件
     */
    public static LewaOS parserLocalUpgradeFile() {
        LewaOS ret = null;
        String upgradeInfoFileName = FileConfigure.getUpgradeInfoFileName(GlobalUtils.getModel());
        // The path is built the same way as in parserUpgradeInfoUrl, so this reads the file the
        // last download wrote for the current model.
        File upgradeInfoFile = FileManager.newFile("/data/data/com.obvitix.updater/upgrade",
                upgradeInfoFileName);
        try {
            // This goes through the String overload, whose stream parse also overwrites
            // mUpgradeInfo. If the file is missing, FileInputStream throws before parsing, so null
            // is returned and the cache keeps its old value.
            ret = parserUpgradeInfoStream(upgradeInfoFile.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * 获得服务器版本信息且解析xml文件
     * @param url
     * @return LewaOS 版本升级信息类
     */
    public static LewaOS parserUpgradeInfoUrl(String url) {
        LewaOS ret = null;
        String upgradeInfoFileName = FileConfigure.getUpgradeInfoFileName(GlobalUtils.getModel());
        File upgradeInfoFile = FileManager.newFile("/data/data/com.obvitix.updater/upgrade",
                upgradeInfoFileName);
        final InputStream responseStream;
        try {
            // A protocol or I/O failure here returns null at once without touching mUpgradeInfo.
            responseStream = ConnNetUtils.getServerInputStream(url);
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
            return ret;
        } catch (IOException e1) {
            e1.printStackTrace();
            return ret;
        }
        
        // A null stream skips both the download and the parse, so ret stays null and the cache is
        // cleared at the end.
        if (responseStream != null) {
            try {
                // The response is saved before it is parsed, so the same bytes stay available to
                // parserLocalUpgradeFile. If saving fails, the method returns null and the cache
                // keeps its old value.
                StreamTools.readInputToFile(upgradeInfoFile, responseStream);
            } catch (Exception e1) {
                e1.printStackTrace();
                return ret;
            }
            
            if (upgradeInfoFile.exists()) {
                InputStream inStream = null;
                try {
                    inStream = new FileInputStream(upgradeInfoFile);
                    // On success this call already stores ret in mUpgradeInfo. If it throws, ret
                    // stays null and the setUpgradeInfo below clears the cache.
                    ret = parserUpgradeInfoStream(inStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inStream != null) {
                        try {
                            StreamTools.closeInStream(inStream);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        
        setUpgradeInfo(ret);
        return ret;
    }
    
    /**
     * 文件转换为LewaOS对象
     * @param file 文件路径
     * @return
     */
    public static LewaOS parserUpgradeInfoStream(String file) throws IOException {
        LewaOS ret = null;
        // A FileNotFoundException from this constructor reaches the caller as an IOException, and
        // the finally closes the file whether parsing returns or throws.
        InputStream inFileStream = new FileInputStream(file);
        try {
            ret = parserUpgradeInfoStream(inFileStream);
        } finally {
            inFileStream.close();
        }
        return ret;
    }
    
    
    public static LewaOS parserUpgradeInfoStream(InputStream inStream) throws IOException {
        LewaOS ret = null;
        // 取得XmlPullParser的实例
        XmlPullParser pullParser = null;
        int eventType;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local name without its prefix, so a
            // prefixed NewVersion tag still matches the checks below.
            factory.setNamespaceAware(true);
            pullParser = factory.newPullParser();
            pullParser.setInput(inStream, "utf-8");
            eventType = pullParser.getEventType();
        } catch (XmlPullParserException e) {
            // Setup failures become IOException, so callers of both overloads handle a single
            // exception type.
            throw new IOException("xml init error");
        }
        try {
            ret = new LewaOS();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    // Only start tags matter. nextText returns the element's text, leaves the
                    // parser on its end tag, and throws if the element holds child elements. Names
                    // are matched exactly and case-sensitively, unknown tags are skipped, and a
                    // repeated tag calls its setter again.
                    case XmlPullParser.START_TAG:
                        if ("PhoneModel".equals(pullParser.getName())) {
                            ret.setPhoneModel(pullParser.nextText());
                        } else if ("NewVersion".equals(pullParser.getName())) {
                            ret.setNewVersion(pullParser.nextText());
                        } else if ("Versions".equals(pullParser.getName())) {
                            ret.setDiffVersions(pullParser.nextText());
                        } else if ("Sizes".equals(pullParser.getName())) {
                            ret.setDiffSizes(pullParser.nextText());
                        } else if ("Fullpacksize".equals(pullParser.getName())) {
                            ret.setFullPackSize(pullParser.nextText());
                        } else if ("Fullhash".equals(pullParser.getName())) {
                            ret.setFullHashCode(pullParser.nextText());
                        } else if ("Fullfilename".equals(pullParser.getName())) {
                            ret.setFullDownloadURL(pullParser.nextText());
                        } else if ("Filenames".equals(pullParser.getName())) {
                            ret.setDiffDownloadURLs(pullParser.nextText());
                        } else if ("Hashes".equals(pullParser.getName())) {
                            ret.setDiffHashCodes(pullParser.nextText());
                        } else if ("Title".equals(pullParser.getName())) {
                            ret.setVersionSummary(pullParser.nextText());
                        } else if ("Attachment".equals(pullParser.getName())) {
                            ret.setVersionPicUrl(pullParser.nextText());
                        }
                        break;
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Parse errors are rethrown before setUpgradeInfo runs, so a failed parse does not by
            // itself change the cache.
            throw new IOException("xml parser error");
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("io error");
        }
        // ret is always non-null at this point, so this check only rejects documents without a
        // usable NewVersion. For example, a file with PhoneModel and Title but an empty NewVersion
        // element yields null, and that null is then cached.
        if (ret != null && (ret.getNewVersion() == null || ("".equals(ret.getNewVersion())))) {
            ret = null;
        }
        setUpgradeInfo(ret);
        return ret;
    }
    
    /**
     * Uses the same parser setup as above, but reads only Title and Attachment, needs no
     * NewVersion and does not write the cache. Any exception is printed and gives null, and the
     * finally closes inStream on every path.
     */
    public static LewaOS parseCurrentVersionInfo(InputStream inStream) {
        
        XmlPullParser pullParser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            pullParser = factory.newPullParser();
            pullParser.setInput(inStream, "utf-8");
            int eventType = pullParser.getEventType();
            LewaOS ret = new LewaOS();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        
                        if ("Title".equals(pullParser.getName())) {
                            ret.setVersionSummary(pullParser.nextText());
                        } else if ("Attachment".equals(pullParser.getName())) {
                            ret.setVersionPicUrl(pullParser.nextText());
                        }
                        
                        break;
                    
                    default:
                        break;
                }
                eventType = pullParser.next();
            }
            StreamTools.closeInStream(inStream);
            return ret;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e(TAG, "xmlPullParse Exception");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                StreamTools.closeInStream(inStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}
