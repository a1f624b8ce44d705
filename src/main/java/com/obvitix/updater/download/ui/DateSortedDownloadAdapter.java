/*
 * Shows download rows in an expandable list grouped by last-modified time, with the group handling
 * left to the superclass. Each child row is created and filled by a DownloadAdapter that reads the
 * same cursor. getChildView moves that shared cursor to the child's row, works out the row's flat
 * list position and then binds the view. The checkbox methods only forward to the delegate.
 */
package com.obvitix.updater.download.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

/**
 * CursorExpandableListAdapter for downloads, grouped by date.
 */
public class DateSortedDownloadAdapter extends DateSortedExpandableListAdapter {
    private final DownloadAdapter mDelegate;
    private final DownloadList mDownloadList;

    /**
     * @param context The {@link Context} to use to obtain access to resources
     * @param cursor The cursor for content.
     */
    public DateSortedDownloadAdapter(DownloadList downloadList, Context context, Cursor cursor) {
        // The superclass groups rows by the last_modified_timestamp column; getColumnIndexOrThrow
        // throws IllegalArgumentException if the cursor lacks it.
        super(context, cursor, cursor.getColumnIndexOrThrow("last_modified_timestamp"));
        mDelegate = new DownloadAdapter(downloadList, context, cursor);
        mDownloadList = downloadList;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean,
     *      android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // Only a recycled RelativeLayout is reused. Any other view passed in is replaced by a new
        // download row from the delegate.
        if (convertView == null || !(convertView instanceof RelativeLayout)) {
            convertView = mDelegate.newView();
        }

        // The delegate reads whatever row the shared cursor is on, so the cursor must be moved
        // first. If the move fails, the view is returned unbound.
        if (moveCursorToChildPosition(groupPosition, childPosition)) {
            long flatPosition = ExpandableListView.getPackedPositionForChild(groupPosition,
                    childPosition);
            // The position handed to the row is its flat position in the ExpandableListView, which
            // counts group headers as well as children.
            int adjustedPosition = mDownloadList.getExpandableListView().getFlatListPosition(
                    flatPosition);
            mDelegate.bindView(convertView, adjustedPosition);
        }
        return convertView;
    }
    
    public void showCheckBox(){
    	mDelegate.showCheckBox();
    }
    
    public void hideCheckBox(){
    	mDelegate.hideCheckBox();
    }
    
    public boolean getShowCheckBox(){
    	return mDelegate.getShowCheckBox();
    }
}
