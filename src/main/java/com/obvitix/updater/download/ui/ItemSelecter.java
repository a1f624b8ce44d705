/*
 * Callbacks a selection owner such as DownloadingFragment provides for tracking selected download
 * ids and exposing its ListView.
 */
package com.obvitix.updater.download.ui;

import android.widget.ListView;

public interface ItemSelecter {

	boolean isDownloadSelected(long id);

    void onDownloadSelectionChanged(long downloadId, boolean selected);

    ListView getListView();

}
