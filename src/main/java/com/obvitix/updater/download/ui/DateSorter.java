package com.obvitix.updater.download.ui;

import android.content.Context;

import com.obvitix.updater.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A helper class for sorting items by date.
 * 
 */
public class DateSorter {
    private List<Long> mTimeList = new ArrayList<Long>();
    private List<String> mLabelList = new ArrayList<String>();

    /**
     * Builds two parallel lists: lower time bounds in descending order, and their labels. The
     * groups are today, yesterday, one per day from two days ago back to just after one month ago,
     * then last month and older. Index i from getIndex is passed to getLabel, so both lists must
     * stay the same length and order.
     */
    public DateSorter(Context context) {
        context.getResources();
        
        Calendar today = Calendar.getInstance();
        beginningOfDay(today);

        Calendar twoDaysAgo = Calendar.getInstance();
        beginningOfDay(twoDaysAgo);
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);

        Calendar oneMonthAgo = Calendar.getInstance();
        beginningOfDay(oneMonthAgo);
        oneMonthAgo.add(Calendar.MONTH, -1);
        
        //初始化数组
        mTimeList.add(today.getTimeInMillis());
        // From here "today" holds the start of yesterday and is reused for the month bound below.
        today.add(Calendar.DAY_OF_YEAR, -1);
        mTimeList.add(today.getTimeInMillis());
        
        mLabelList.add(context.getText(R.string.today).toString());
        mLabelList.add(context.getText(R.string.yesterday).toString());

        // One group per day, from two days ago back to one month ago
        Calendar cal = twoDaysAgo;
        // The comparison is strict, so the day starting exactly at oneMonthAgo gets no daily group
        // of its own.
        while (cal.after(oneMonthAgo)) {
            mTimeList.add(cal.getTimeInMillis());
            // The month is zero-based, hence the +1. Month and day are not zero-padded.
            mLabelList.add(new StringBuilder(16).append(cal.get(Calendar.YEAR)).append("-")
                    .append(cal.get(Calendar.MONTH) + 1).append("-")
                    .append(cal.get(Calendar.DAY_OF_MONTH)).toString());
            
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        // Last month and older groups
        today.add(Calendar.DAY_OF_YEAR, 1);
        today.add(Calendar.MONTH, -1);
        mTimeList.add(today.getTimeInMillis());
        // A bound of 0 makes the last group catch every positive time up to that month bound.
        mTimeList.add(0L);

        mLabelList.add(context.getString(R.string.last_month));
        mLabelList.add(context.getString(R.string.older));
    }

    /**
     * Get the index corresponding to a provided date.
     * 
     * @param time The date of interest.
     * @return The corresponding index.
     */
    public int getIndex(long time) {
    	//从大到小排列
    	//时间越大，index越小
        for(int i = 0;i < mTimeList.size();i++) {
            // Strict comparison: a time exactly at a midnight bound falls into the next, older
            // group.
            if(time > mTimeList.get(i)) {
                return i;
            }
        }
        // Only reached for times of 0 or less, which land in the last ("older") group.
        return mTimeList.size() - 1;
    }

    /**
     * Get a user-visible label corresponding to a provided index.
     * 
     * @param index The corresponding index.
     * @return The label.
     */
    public String getLabel(int index) {
        // An out-of-range index falls back to the last label instead of throwing.
        if (index < 0 || index >= mLabelList.size()) {
            return mLabelList.get(mLabelList.size() - 1);
        } else {
            return mLabelList.get(index);
        }
    }

    /**
     * Adjust {@link Calendar} to be the beginning of the day.
     * 
     * @param cal The {@link Calendar} to adjust.
     */
    private void beginningOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
