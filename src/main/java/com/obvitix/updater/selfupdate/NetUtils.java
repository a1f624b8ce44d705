/*
 * HTTP helpers for the app store and for self-update. They build list and detail URLs, open GET
 * streams with timeouts, and optionally clamp the Expires header into App.EFFECTIVE_TIME. They
 * also read streams into strings, bytes or bitmaps, post form data and check connectivity. A
 * self-update check runs getSelfUpdate, then getAppDetail, getPath_String and getNetInputStream,
 * which calls setTimeouts and sometimes parseHead. Almost every method catches its exceptions and
 * returns null, so callers must treat null as any failure.
 */
package com.obvitix.updater.selfupdate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obvitix.updater.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/***

 * 网络帮助类
 *
 */
public class NetUtils {
    /**
     * Used only to URL-encode POST values; readers in this class decode with the platform default
     * charset instead.
     */
    private static final String ENC = "UTF-8";
    // 6秒超时
    private static final int TIMEOUT = 6 * 1000;

    public static final String PATH_UNLIKE = "http://api.appstore.example/apps/recommend/unlike";

    /**
     * 86,400,000 ms, the upper clamp for App.EFFECTIVE_TIME in parseHead.
     */
    private static final long DATA_TIME = 24 * 60 * 60
            * 1000;// 24个小时
    /**
     * 3,600,000 ms, the lower clamp for App.EFFECTIVE_TIME in parseHead.
     */
    private static final long HOUR_TIME = 3600 * 1000;// 一个小时
    
    private static final String PATH_GETlIST = "http://api.appstore.example/apps/recommend/index?page=";
    private static final String PATH_APPDetail = "http://api.appstore.example/apps/common/detail?app_id=";

    private static final String HEAD_KEY = "Expires";

    /**
     * Page 2 gives the list URL ending in "?page=2&client=", with nothing appended after the
     * client key.
     */
    public static String getListPath(int page){
        StringBuilder sb = new StringBuilder(PATH_GETlIST);
        sb.append(page).append("&client=");
        return sb.toString();
    }

    /**
     * id and packageStr are appended without URL encoding, so packageStr must already be safe
     * inside a query; id 0 and "a.b" give "...detail?app_id=0&package=a.b".
     */
    public static String getAppDetailPath(long id,String packageStr){
        StringBuilder sb = new StringBuilder(PATH_APPDetail);
        sb.append(id).append("&package=").append(packageStr);
        return sb.toString();
    }


    /**
     * The store's detail of an app: {"version":..,"downloadURL":..,"detail_description":..}.
     * Null on no reply or a reply without version or downloadURL.
     */
    public static App getAppDetail(long id, String packageStr) {
        // Passes false, so detail lookups never touch App.EFFECTIVE_TIME.
        String reply = getPath_String(getAppDetailPath(id, packageStr), false);
        if (reply == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(reply);
            App app = new App();
            // getString throws JSONException for a missing key, which the catch turns into null,
            // while optString lets the description fall back to null instead.
            app.setVersion(json.getString("version"));
            app.setDownloadURL(json.getString("downloadURL"));
            app.setDetail_description(json.optString("detail_description", null));
            return app;
        } catch (JSONException e) {
            Log.d("NetUtils", "detail of " + packageStr + ": " + e);
            return null;
        }
    }

    /** The store's offer of this app when its version is above the installed one, else null. */
    public static VersionData getSelfUpdate(Context context) {
        // Looks the app up by its own package name with id 0.
        App app = getAppDetail(0, context.getPackageName());
        // Compares the store's version against the installed version name; equal versions produce
        // no offer.
        if (app == null || !isNewer(app.getVersion(), ContextUtils.getAppVersionName(context))) {
            return null;
        }
        return new VersionData(app.getVersion(), app.getDownloadURL(), app.getDetail_description());
    }

    /** Compares dotted versions number by number ("1.10" is above "1.9", "1.0" equals "1"). */
    private static boolean isNewer(String version, String installed) {
        // Splits on literal dots; the shorter array is padded with 0 by the loop below.
        String[] a = version.split("\\."), b = installed.split("\\.");
        for (int i = 0; i < a.length || i < b.length; i++) {
            // For "2.0.1" against "2.0", parts 0 and 1 match, then part 2 gives 1 against a padded
            // 0, so the store version is newer.
            long x = i < a.length ? versionNumber(a[i]) : 0, y = i < b.length ? versionNumber(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Every part matched, so the versions are equal.
        return false;
    }

    private static long versionNumber(String part) {
        // Drops every non-digit, so "3-beta2" counts as 32 and "rc" as 0. A part of more than 19
        // digits overflows long, and the NumberFormatException is not caught by any method here.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Same as the two-argument form without touching App.EFFECTIVE_TIME.
     */
    public static InputStream getNetInputStream(String path) {
        return getNetInputStream(path, false);
    }

    public static InputStream getNetInputStream(String path, boolean parseHead) {
        InputStream stream = null;
        HttpURLConnection urlCon = null;
        // When Utils.strIsBlank(path) holds, null is returned without opening a connection.
        if (!Utils.strIsBlank(path)) {
            try {
                URL url = new URL(path);
                urlCon = (HttpURLConnection) url.openConnection();
                setTimeouts(urlCon);
                // Only 200 yields a stream; any other code, or any exception, returns null.
                if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (parseHead) {
                        parseHead(urlCon);
                    }

                    // The caller owns this stream and must close it.
                    stream = urlCon.getInputStream();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return stream;
    }

    /**
     * 处理返回的http 响应
     */
    private static void parseHead(HttpURLConnection urlCon) {
        String timeStr = urlCon.getHeaderField(HEAD_KEY);
        if (!Utils.strIsBlank(timeStr)) {
            // The expiry is parsed by HttpUtils.parseGmtTime and compared with the current time in
            // milliseconds.
            long expirationTime = HttpUtils.parseGmtTime(timeStr);
            long nowTime = System.currentTimeMillis();
            // An expiry 3 days ahead becomes now plus 24 h, one 30 minutes ahead (or already past)
            // becomes now plus 1 h, and one 5 h ahead is kept as given.
            if (expirationTime - nowTime > DATA_TIME) {// 大于24个小时的，有效时间重置为24个小时
                App.EFFECTIVE_TIME = System.currentTimeMillis() + DATA_TIME;
            } else if (expirationTime - nowTime < HOUR_TIME) {// 小于一个小时的，有效时间重置为一个小时
                App.EFFECTIVE_TIME = System.currentTimeMillis() + HOUR_TIME;
            } else {
                App.EFFECTIVE_TIME = expirationTime;
            }
        }
    }

    /**
     * 根据path 字符串获取 返回的字符串
     */
    public static String getPath_String(String path, boolean parseHead) {
        // Declared outside the try so the finally block can close it.
        InputStream inputStream = null;
        try {
            inputStream = getNetInputStream(path, parseHead);
            // Logs every request URL together with the stream object, including null.
            Log.d("NetUtils","url:" + path + " stream:" + inputStream);
            if (inputStream == null) {
                return null;
            }
            // Uses the platform default charset, not ENC.
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so "a\nb" comes back as "ab".
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            // Closing the reader closes inputStream too; the finally call covers the exception
            // path.
            in.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(inputStream);
        }
        // Reached only after an exception.
        return null;
    }

    /**
     * Reads and closes the given stream, returning its lines joined without separators, or null
     * for a null stream or a read error.
     */
    public static String getString_InputStream(InputStream inputStream) {

        // closeInputStream ignores null, so this call has no effect.
        if (inputStream == null) {
            closeInputStream(inputStream);
            return null;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(inputStream);
        }
        return null;
    }

    /**
     * Fetches the bytes and lets Utils.getIconBitmap size the image; a failed fetch passes null
     * bytes on to it.
     */
    public static Bitmap getPath_Bitmap(String path, int height, int width) {

        InputStream inputStream = null;
        try {
            inputStream = getNetInputStream(path);
            return Utils.getIconBitmap(inputStream2Byte(inputStream), height,
                    width);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(inputStream);
        }

        return null;
    }

    public static Bitmap getPath_Bitmap(String path) {
        InputStream inputStream = null;
        try {
            inputStream = getNetInputStream(path);
            byte[] data = inputStream2Byte(inputStream);
            // A failed or empty download returns null before decoding; BitmapFactory itself
            // returns null for bytes it cannot decode.
            if (data == null || data.length <= 0) {
                return null;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(inputStream);
        }
        return null;
    }

    /**
     * Takes ownership of is: it reads it to the end and always closes it. It returns null for a
     * null stream or an IOException.
     */
    public static byte[] inputStream2Byte(InputStream is) {
        byte[] result = null;
        if (is != null) {
            // 字节输出流
            ByteArrayOutputStream baos = null;
            try {
                // 创建内存输出流
                baos = new ByteArrayOutputStream();
                // 读取流信息，输出流
                int oneByte;
                // Reads one byte per call on the unbuffered stream.
                while ((oneByte = is.read()) != -1) {
                    baos.write(oneByte);
                }
                // Set only after a full read, so a mid-stream IOException discards every byte read
                // so far.
                result = baos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.flush();
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Closes the caller's stream as well, so the callers' later closeInputStream calls
                // only repeat the close.
                closeInputStream(is);
            }
        }
        return result;
    }

    private static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing for a null connection.
     */
    private static void setTimeouts(HttpURLConnection urlCon) {
        if (urlCon != null) {
            urlCon.setConnectTimeout(TIMEOUT);
            // The read timeout is 36,000 ms, six times the 6,000 ms connect timeout.
            urlCon.setReadTimeout(6 * TIMEOUT);
        }
    }


    /**
     * Sends params as a form-encoded POST and returns the reply stream on 200, otherwise null; the
     * caller must close the returned stream.
     */
    public static InputStream post_NetData(String path,HashMap<String, String> params) {
        InputStream inputStream = null;
        try {
            StringBuilder sb = new StringBuilder();
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Only values are URL-encoded, so {"a": "x y"} becomes "a=x+y"; keys go in
                    // raw, and a null value throws inside the try, returning null.
                    sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue().toString(), ENC)).append('&');
                }
                // Removes the trailing '&'; guarded by the non-empty check, so an empty builder is
                // never trimmed.
                sb.deleteCharAt(sb.length() - 1);
            }

            String data = new String(sb);
            URL url = new URL(path);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            //表示设置本次Http请求是否从主机获得输出,可用于Post
            httpURLConnection.setDoOutput(true);
            // 设置是否从httpUrlConnection读入，默认情况下是true
            httpURLConnection.setDoInput(true);
            httpURLConnection.setAllowUserInteraction(true);
            setTimeouts(httpURLConnection);
            //  设置请求属性
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Counts chars, and this matches the bytes written below only while the whole body,
            // raw keys included, is ASCII.
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length()));

            //往服务器写内容
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();

            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // 取得服务器返回内容，放在inputStream里
            inputStream = httpURLConnection.getInputStream();
        } catch (Exception e) {
            // Unlike the other helpers, this drops the exception without logging it.
            return null;
        }
        return inputStream;
    }

    /**
     * 判断当前是否有网络
     *
     * @return false代表无网络，true代表正常
     */
    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which this maps to false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null ? info.isAvailable() : false;
    }
}
