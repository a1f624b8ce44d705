/*
 * Wraps one private SharedPreferences file, opened once in the constructor, with typed getters
 * that fall back to a default and typed putters that write at once. Every put opens its own editor
 * and calls commit, which writes synchronously, so a read right after a put sees the new value.
 * Reading a key with a getter of another type than it was stored with throws ClassCastException
 * inside SharedPreferences.
 */
package com.obvitix.updater.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A private SharedPreferences file by name. Each value keeps its own type, so other code may read
 * the same file with getLong or getString.
 */
public class PreferencesHelper {
    private final SharedPreferences mSharedPreferences;

    public PreferencesHelper(Context context, String name) {
        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key) {
        return getStringValue(key, "");
    }

    public String getStringValue(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    public boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public int getIntValue(String key) {
        // This getter has no default overload, so a missing key always reads as 0.
        return mSharedPreferences.getInt(key, 0);
    }

    public long getLongValue(String key, long defValue) {
        return mSharedPreferences.getLong(key, defValue);
    }

    public void putValue(String key, String value) {
        mSharedPreferences.edit().putString(key, value).commit();
    }

    public void putValue(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    public void putValue(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).commit();
    }

    public void putValue(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).commit();
    }
}
