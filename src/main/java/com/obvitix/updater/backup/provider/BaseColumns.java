package com.obvitix.updater.backup.provider;

/**
 * Column names shared by provider tables; _ID names each row's unique key.
 */
public interface BaseColumns
{
    /**
     * The unique ID for a row.
     */
    public static final String _ID = "_id";

    /**
     * The count of rows in a directory.
     */
    public static final String _COUNT = "_count";
}
