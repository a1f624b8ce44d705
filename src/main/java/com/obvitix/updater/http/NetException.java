/*
 * A checked exception that carries a numeric status, so callers can tell a missing response apart
 * from an HTTP error code. The message embeds the same number.
 */
package com.obvitix.updater.http;

/**
 * A failed request; code 1 means no response.
 */
public class NetException extends Exception {
    private final int mStatusCode;

    public NetException(int statusCode) {
        super("net error " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
