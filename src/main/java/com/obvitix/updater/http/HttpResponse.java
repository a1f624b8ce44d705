/*
 * An immutable pair of status code and decoded body text that HttpUtils builds after reading a
 * reply, so callers can branch on the code and then parse the body.
 */
package com.obvitix.updater.http;

public class HttpResponse {
    private final int mResponseCode;
    private final String mResponseBody;

    public HttpResponse(int responseCode, String responseBody) {
        mResponseCode = responseCode;
        mResponseBody = responseBody;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * The body of the reply, or of the error reply for a non-2xx code; null when there was none.
     */
    public String getResponseBody() {
        return mResponseBody;
    }
}
