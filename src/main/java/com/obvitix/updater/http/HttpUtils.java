/*
 * Sends GET and POST requests over HttpURLConnection from an HttpRequest and turns the reply into
 * an HttpResponse. Both public calls go through execute. It applies the shared timeout and header
 * fields, writes a POST body, then reads either the normal or the error stream. joinParas builds
 * the same k=v&k=v text for query strings and form bodies. Failures are logged and reported as a
 * null result instead of being thrown.
 */
package com.obvitix.updater.http;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.utils.Log;
import com.obvitix.updater.utils.StreamTools;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    private static final String TAG = HttpUtils.class.getSimpleName();

    /**
     * url?k1=v1&k2=v2 with each value URL-encoded (a null value as ""); url itself for an empty
     * map.
     */
    public static String getUrlWithValueEncodeParas(String url, Map<String, String> parasMap) {
        String paras = joinParas(parasMap);
        // A null or empty map gives "", so no bare '?' is added. For a single entry {a="b c"} the
        // result is url?a=b+c, because URLEncoder turns a space into '+'.
        return paras.length() == 0 ? url : url + "?" + paras;
    }

    private static String joinParas(Map<String, String> parasMap) {
        StringBuilder sb = new StringBuilder();
        if (parasMap != null) {
            for (Map.Entry<String, String> entry : parasMap.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                try {
                    // Pairs follow the map's iteration order. Keys are appended as given; only the
                    // value passes through URLEncoder.
                    sb.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every JVM must support, so this wrapping only satisfies
                    // the checked exception.
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The reply, whatever its code; null when the server could not be reached or read.
     */
    public static HttpResponse httpGet(HttpRequest request) {
        return execute(request, false);
    }

    public static HttpResponse httpPost(HttpRequest request) {
        return execute(request, true);
    }

    private static HttpResponse execute(HttpRequest request, boolean post) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            conn.setConnectTimeout(HttpConfigure.HTTP_TIMEOUT);
            conn.setReadTimeout(HttpConfigure.HTTP_TIMEOUT);
            // Header fields must be set before the body is written or the response code is read,
            // because those calls open the connection, and setting a field afterwards throws.
            for (Map.Entry<String, String> property : request.getRequestProperties().entrySet()) {
                conn.setRequestProperty(property.getKey(), property.getValue());
            }
            if (post) {
                byte[] body;
                // A file path takes priority over form parameters. The whole file is read into
                // memory so that its length is known for fixed-length streaming.
                if (request.getFilePath() != null) {
                    body = StreamTools.readInputToByteArray(new FileInputStream(request.getFilePath()));
                } else {
                    body = joinParas(request.getParasMap()).getBytes("UTF-8");
                    // The form content type is added only when the caller has not set a
                    // Content-Type of its own.
                    if (conn.getRequestProperty("Content-Type") == null) {
                        conn.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                    }
                }
                conn.setDoOutput(true);
                // Declaring the exact length sends a Content-Length header, so the body is neither
                // buffered internally nor chunked.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // For codes of 400 and up the body comes from the error stream, because getInputStream
            // throws there. getErrorStream can return null, which leaves the body null.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // The body is always decoded as UTF-8, whatever charset the reply declares.
            String body = in == null ? null : new String(StreamTools.readInputToByteArray(in), "UTF-8");
            return new HttpResponse(code, body);
        } catch (Exception e) {
            Log.e(TAG, "request to " + request.getUrl() + " failed: " + e);
            // Any failure, such as a bad url, a timeout or an unreadable body file, returns null,
            // so callers must check for null before reading the code.
            return null;
        } finally {
            if (conn != null) {
                // Runs on success and on failure alike to release the connection.
                conn.disconnect();
            }
        }
    }
}
