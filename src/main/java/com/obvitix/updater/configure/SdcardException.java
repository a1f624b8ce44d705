/*
 * Carries the numeric storage status both in the message and in getStatusCode, so a caller can
 * pick its reaction by code.
 */
package com.obvitix.updater.configure;

/**
 * Storage not usable: 1 external (and the fallback internal) not mounted, 2 internal not mounted,
 * 3 internal not supported.
 */
public class SdcardException extends Exception {
    private final int mStatusCode;

    public SdcardException(int statusCode) {
        super("sdcard error " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
