/*
 * A background thread that probes a url with a HEAD request and reports failure to a Handler, so
 * the calling thread isn't blocked. It runs once after start(). The handler gets a message only on
 * an IOException and gets nothing when the server answers with any status code.
 */
package com.obvitix.updater.utils;

import android.os.Handler;

import com.obvitix.updater.MessageWhat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks in the background that url answers within timeout ms; when it does not, sends
 * MessageWhat.ACTION_HTTP_REQUEST_ERROR (504) to the handler.
 */
public class HttpTimer extends Thread {
    private static final String TAG = HttpTimer.class.getSimpleName();
    private final int mTimeout;
    private final Handler mHandler;
    private final String mUrl;

    public HttpTimer(int timeout, Handler handler, String url) {
        mTimeout = timeout;
        mHandler = handler;
        mUrl = url;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            // HEAD asks only for the status and headers, so no body is downloaded.
            conn.setRequestMethod("HEAD");
            conn.getResponseCode();
            conn.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "no answer from " + mUrl + ": " + e);
            mHandler.sendEmptyMessage(MessageWhat.ACTION_HTTP_REQUEST_ERROR);
        }
    }
}
