/*
 * Shows the finished downloads in an expandable list grouped by date and tracks which ones are
 * selected. It queries the DownloadManager once, when the view is built, and gives the cursor to a
 * DateSortedDownloadAdapter. Every group is kept expanded as the data changes. Selection is kept
 * as download ids rather than list positions, so it survives regrouping.
 */
package com.obvitix.updater.download.ui;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obvitix.updater.R;
import com.obvitix.updater.download.DownloadManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The finished downloads (successful or failed), grouped by date.
 */
public class DownloadList extends Fragment implements ItemSelecter {
    private ExpandableListView mListView;
    private final Set<Long> mSelectedIds = new HashSet<Long>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.download_list, container, false);
        mListView = (ExpandableListView) v.findViewById(R.id.download_list);
        // Shown while the adapter has no groups, and also when the query returned no cursor and no
        // adapter is set.
        mListView.setEmptyView(v.findViewById(R.id.download_list_empty));
        DownloadManager downloadManager = new DownloadManager(
                getActivity().getContentResolver(), "com.obvitix.updater");
        downloadManager.setAccessAllDownloads(true);
        // successful | failed
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterByStatus(24)
                .setOnlyIncludeVisibleInDownloadsUi(true));
        if (cursor != null) {
            final DateSortedDownloadAdapter adapter = new DateSortedDownloadAdapter(this, getActivity(), cursor);
            mListView.setAdapter(adapter);
            expandGroups(adapter);
            // groups that come later are shown open too
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    expandGroups(adapter);
                }
            });
        }
        return v;
    }

    private void expandGroups(DateSortedDownloadAdapter adapter) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            mListView.expandGroup(i);
        }
    }

    public ExpandableListView getExpandableListView() {
        return mListView;
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    @Override
    public boolean isDownloadSelected(long id) {
        return mSelectedIds.contains(id);
    }

    @Override
    public void onDownloadSelectionChanged(long downloadId, boolean selected) {
        // Ids live in a set, so repeated reports of the same state change nothing.
        if (selected) {
            mSelectedIds.add(downloadId);
        } else {
            mSelectedIds.remove(downloadId);
        }
    }
}
