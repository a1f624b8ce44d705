/*
 * Fills a list with result rows, one for each map in the supplied list, each showing an item name
 * with a success or failure icon and a description. getView reuses recycled rows through a Holder
 * stored as the view tag and reads the item name and its outcome from the row's map. For a failure
 * it asks getErrorMessage, which reads a per-item permission value from the backup config
 * preferences to choose between a permission message and a general error message.
 */
package com.obvitix.updater.backup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvitix.updater.R;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.utils.PreferencesHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Adapter for all file operate task progress results.
 */
public class BackupExceptionBaseAdapter extends BaseAdapter {

    /**
     * Each map is expected to hold one entry, an item label mapped to whether its task succeeded;
     * the list is kept by reference, not copied.
     */
    private List<Map<String, Boolean>> datas = null;
    private LayoutInflater mInflater = null;
    private Context mContext;

    public BackupExceptionBaseAdapter(Context ctx,
                                      List<Map<String, Boolean>> list) {

        mInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.datas = list;
        mContext = ctx;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Boolean> map = datas.get(position);
        Holder holder = null;
        // Only a new row is inflated and has its child views looked up; a recycled row already
        // carries its Holder in the tag, so findViewById is not repeated.
        if (convertView == null) {

            convertView = mInflater.inflate(
                    R.layout.layout_result_report_item, null);

            holder = new Holder();

            holder.iv_icon = (ImageView) convertView.findViewById(R.id.marker);
            holder.tv_title = (TextView) convertView
                    .findViewById(R.id.report_title);
            holder.tv_desc = (TextView) convertView
                    .findViewById(R.id.report_desc);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The loop keeps the last entry the map's iterator yields, so a map with several entries
        // shows only that one; an empty map leaves key null and the row's views are not updated.
        String key = null;
        Boolean value = false;
        Set<Entry<String, Boolean>> entrys = map.entrySet();
        if (entrys != null) {
            Iterator<Entry<String, Boolean>> it = entrys.iterator();
            while (it.hasNext()) {
                Entry<String, Boolean> entry = it.next();
                key = entry.getKey();
                value = entry.getValue();
            }
        }
        if (null != key) {
            holder.tv_title.setText(key);
            if (value) {
                holder.iv_icon.setImageResource(R.drawable.marker_successful);
                holder.tv_desc.setVisibility(View.VISIBLE);
                // The description is the label followed directly by the resource text, with no
                // separator added here.
                holder.tv_desc.setText(key + mContext.getString(R.string.backup_finished));
            } else {
                holder.tv_desc.setVisibility(View.VISIBLE);
                holder.iv_icon.setImageResource(R.drawable.marker_failed);
                holder.tv_desc.setText(key + getErrorMessage(key));
            }
        }
        return convertView;
    }

    /**
     * Starts from the general report error and switches to the permission error only when item
     * equals one of the four localized labels (sms, contact, call log, mms) and that item's stored
     * permission value is 0; for example, the sms label with a stored 0 yields the permission
     * message, while any unmatched label yields the general one.
     */
    public String getErrorMessage(String item) {

        String error_msg = mContext.getString(R.string.report_error);
        PreferencesHelper mPreferencesHelper = new PreferencesHelper(mContext, Constants.BACKUP_FILE_CONFIG);
        if (item.equals(mContext.getString(R.string.sms))) {
            if (0 == mPreferencesHelper.getIntValue(Constants.SMS_PERMISSION)) {
                error_msg = mContext.getString(R.string.permission_error);
            }
        } else if (item.equals(mContext.getString(R.string.contact))) {
            if (0 == mPreferencesHelper.getIntValue(Constants.CONTACT_PERMISSION)) {
                error_msg = mContext.getString(R.string.permission_error);
            }
        } else if (item.equals(mContext.getString(R.string.call_log))) {
            if (0 == mPreferencesHelper.getIntValue(Constants.CALLLOG_PERMISSION)) {
                error_msg = mContext.getString(R.string.permission_error);
            }
        } else if (item.equals(mContext.getString(R.string.mms))) {
            if (0 == mPreferencesHelper.getIntValue(Constants.MMS_PERMISSION)) {
                error_msg = mContext.getString(R.string.permission_error);
            }
        }
        return error_msg;
    }

    static class Holder {
        public ImageView iv_icon;

        public TextView tv_title, tv_desc;
    }
}
