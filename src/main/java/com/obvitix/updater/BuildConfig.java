package com.obvitix.updater;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
