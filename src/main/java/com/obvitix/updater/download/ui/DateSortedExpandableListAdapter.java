/*
 * Groups the rows of a newest-first cursor into DateSorter bins and shows only the non-empty bins
 * as groups. buildMap counts rows per bin in one pass. Because the cursor is sorted, each bin's
 * rows are contiguous, so a child's cursor position is the sum of the earlier bins' counts plus
 * its index. The counts are rebuilt whenever the cursor reports a change, before the list's
 * observers are told. Child views are left to subclasses, which position the cursor with
 * moveCursorToChildPosition.
 */
package com.obvitix.updater.download.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * An expandable list over a cursor sorted by date, newest first: one group per DateSorter bin
 * that holds rows, labelled by it.
 */
public abstract class DateSortedExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    private final Cursor mCursor;
    private final int mDateIndex;
    private final int mIdIndex;
    private final DateSorter mDateSorter;
    /** Rows in each DateSorter bin. */
    private int[] mItemMap;
    private int mNumberOfBins;

    public DateSortedExpandableListAdapter(Context context, Cursor cursor, int dateIndex) {
        mContext = context;
        mCursor = cursor;
        mDateIndex = dateIndex;
        // Read once; the cursor must have an _id column, which gives the stable child ids.
        mIdIndex = cursor.getColumnIndexOrThrow("_id");
        mDateSorter = new DateSorter(context);
        // The rows' CursorAdapter requeries the cursor on changes; the groups follow.
        cursor.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        buildMap();
    }

    private void buildMap() {
        // DateSorter has no count: the oldest time falls into its last bin.
        int[] map = new int[mDateSorter.getIndex(0) + 1];
        mNumberOfBins = 0;
        // Starting at position -1 lets moveToNext visit every row from the first, wherever the
        // cursor was left.
        for (mCursor.moveToPosition(-1); mCursor.moveToNext();) {
            int bin = mDateSorter.getIndex(mCursor.getLong(mDateIndex));
            // A bin's first row adds a group: e.g. rows in bins 0,0,2,2,2 give counts [2,0,3] and
            // two groups.
            if (map[bin]++ == 0) {
                mNumberOfBins++;
            }
        }
        mItemMap = map;
    }

    @Override
    public void notifyDataSetChanged() {
        // The counts are rebuilt before the base class notifies, so observers read the new group
        // count.
        buildMap();
        super.notifyDataSetChanged();
    }

    /** The DateSorter bin shown as the group. */
    private int groupPositionToBin(int groupPosition) {
        int bin = -1;
        // Walks the bins, counting only non-empty ones, until groupPosition groups are passed;
        // with counts [2,0,3], group 1 maps to bin 2. groupPosition must be below getGroupCount,
        // or the walk runs past the array.
        for (int group = -1; group < groupPosition;) {
            if (mItemMap[++bin] > 0) {
                group++;
            }
        }
        return bin;
    }

    protected boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
        if (mCursor.isClosed()) {
            return false;
        }
        int bin = groupPositionToBin(groupPosition);
        int position = childPosition;
        // With counts [2,0,3], child 1 of bin 2 is at 2 + 0 + 1 = 3.
        for (int i = 0; i < bin; i++) {
            position += mItemMap[i];
        }
        return mCursor.moveToPosition(position);
    }

    @Override
    public int getGroupCount() {
        return mNumberOfBins;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mItemMap[groupPositionToBin(groupPosition)];
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The bin index, not the group position, so a group keeps its id when an earlier bin
        // empties.
        return groupPositionToBin(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The row's _id; 0 when the cursor is closed or the position is out of range.
        return moveCursorToChildPosition(groupPosition, childPosition) ? mCursor.getLong(mIdIndex) : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // A recycled TextView is reused; anything else is replaced by a fresh platform item view.
        TextView item = (TextView) (convertView instanceof TextView ? convertView
                : LayoutInflater.from(mContext).inflate(
                        android.R.layout.simple_expandable_list_item_1, parent, false));
        item.setText(mDateSorter.getLabel(groupPositionToBin(groupPosition)));
        return item;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
