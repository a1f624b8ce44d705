/*
 * Shared string names for update-progress values and for the cancel and completed download
 * actions; the names ending in _KEY are keys, kept apart from the action names.
 */
package com.obvitix.updater.model;

public class ActionString {
    public static final String ACTION_UPDATE_PROGRESS_PERCENT_TEXT = "update_progress_percent";
    public static final String UPDATE_PROGRESS_CURRENT_KEY = "update_progress_current";
    public static final String UPDATE_PROGRESS_MAX_KEY = "update_progress_max";
    public static final String UPDATE_PROGRESS_PERCENT_TEXT_KEY = "update_progress_percent_key";
    public static final String ACTION_CANCEL_DOWNLOAD = "lewa_update_cancel_download_action";
    public static final String ACTION_COMPLETED_DOWNLOAD = "lewa_update_completed_download_action";
}
