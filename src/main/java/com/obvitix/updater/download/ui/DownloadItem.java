/*
 * Keeps a row's check state in step across its own flag, its checkbox and the ItemSelecter's
 * selection. setItemSelecter must be called before the row is checked or its box is clicked.
 */
package com.obvitix.updater.download.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.obvitix.updater.R;

/**
 * One row of the download lists. The list checks it in selection mode, and it hands the check on
 * to the selection kept by its ItemSelecter; its checkbox checks the row in the list.
 */
public class DownloadItem extends RelativeLayout implements Checkable {
    private ItemSelecter mItemSelecter;
    private CheckBox mCheckBox;
    private long mDownloadId;
    private int mPosition;
    private boolean mIsChecked;

    public DownloadItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCheckBox = (CheckBox) findViewById(R.id.download_checkbox);
        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box only asks the list to check the row at mPosition. The list then calls
                // setChecked, which reports the change to the ItemSelecter.
                mItemSelecter.getListView().setItemChecked(mPosition, mCheckBox.isChecked());
            }
        });
    }

    public void setItemSelecter(ItemSelecter itemSelecter) {
        mItemSelecter = itemSelecter;
    }

    public void setData(long downloadId, int position, String fileName, String mimeType) {
        mDownloadId = downloadId;
        // The list position the box reports; it must be set on every bind, since the list reuses
        // row views.
        mPosition = position;
    }

    public void setCheckBoxVisibility(boolean visible) {
        mCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mIsChecked = checked;
        mCheckBox.setChecked(checked);
        // Reported on every call, including when the list reapplies an unchanged state.
        mItemSelecter.onDownloadSelectionChanged(mDownloadId, checked);
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }
}
