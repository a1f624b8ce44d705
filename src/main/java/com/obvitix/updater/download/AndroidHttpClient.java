/*
 * Wraps an Apache DefaultHttpClient whose connection timeout, socket timeout and user agent are
 * all set once, when newInstance builds it. Requests go straight through execute to that client.
 * close shuts its connection manager down.
 */
package com.obvitix.updater.download;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

/**
 * An HTTP client with the given user agent and 20 s timeouts, closed after use.
 */
public final class AndroidHttpClient {
    /**
     * 20 * 1000 ms, used for both the connection timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 20 * 1000;
    private final DefaultHttpClient mClient;

    private AndroidHttpClient(DefaultHttpClient client) {
        mClient = client;
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(client);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        mClient.getConnectionManager().shutdown();
    }
}
