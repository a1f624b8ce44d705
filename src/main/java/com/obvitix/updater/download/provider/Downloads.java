/*
 * Names the content URIs, SQL column names and integer codes shared by DownloadProvider,
 * DownloadWorker and the UI. Statuses below 200 are not final: the provider rescans 190, 192 and
 * 195 for rows to start. 200 is success. The worker stores HTTP error codes 400–599 as the status
 * directly, alongside its own 49x codes.
 */
package com.obvitix.updater.download.provider;

import android.net.Uri;

/**
 * The contract of the updater's own downloads provider: its URIs, raw columns and raw status
 * values (the values of the platform's download provider).
 */
public final class Downloads {
    private Downloads() {
    }

    public static final class Impl {
        private Impl() {
        }

        /**
         * URIs built on this authority resolve to the provider registered under it.
         */
        public static final String AUTHORITY = "com.obvitix.updater.downloads";
        /** The downloads of the calling package. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");
        /** Every download, whichever package owns it. */
        public static final Uri ALL_DOWNLOADS_CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/all_downloads");

        public static final String _ID = "_id";
        public static final String COLUMN_URI = "uri";
        public static final String _DATA = "_data";
        public static final String COLUMN_MIME_TYPE = "mimetype";
        public static final String COLUMN_DESTINATION = "destination";
        public static final String COLUMN_VISIBILITY = "visibility";
        /**
         * Written only by callers, never by the worker; an update that sets it makes the provider
         * rescan for runnable rows.
         */
        public static final String COLUMN_CONTROL = "control";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_LAST_MODIFICATION = "lastmod";
        public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
        public static final String COLUMN_NOTIFICATION_CLASS = "notificationclass";
        public static final String COLUMN_NOTIFICATION_EXTRAS = "notificationextras";
        public static final String COLUMN_TOTAL_BYTES = "total_bytes";
        public static final String COLUMN_CURRENT_BYTES = "current_bytes";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";
        public static final String COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";

        public static final int DESTINATION_FILE_URI = 4;
        public static final int DESTINATION_SYSTEMCACHE_PARTITION = 5;

        /**
         * Also the schema default for control and the "0" literal in the provider's and worker's
         * selections.
         */
        public static final int CONTROL_RUN = 0;
        public static final int CONTROL_PAUSED = 1;

        /**
         * The schema default for status, so a new row starts pending.
         */
        public static final int STATUS_PENDING = 190;
        /**
         * Left on a row whose worker stopped for a pause, since stopping writes no status.
         */
        public static final int STATUS_RUNNING = 192;
        public static final int STATUS_PAUSED_BY_APP = 193;
        /**
         * Set when the worker finds no network; the provider's connectivity receiver rescans these
         * rows.
         */
        public static final int STATUS_WAITING_FOR_NETWORK = 195;
        /** Not enough room left on the destination; shown as paused until resumed. */
        public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 198;
        public static final int STATUS_SUCCESS = 200;
        /**
         * Used for any response code outside 400–599 that ends a download.
         */
        public static final int STATUS_UNKNOWN_ERROR = 491;
        public static final int STATUS_FILE_ERROR = 492;
        public static final int STATUS_HTTP_DATA_ERROR = 495;
    }
}
