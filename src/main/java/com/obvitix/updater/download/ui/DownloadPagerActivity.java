/*
 * Hosts two pages in a ViewPager: page 0 is a DownloadingFragment, page 1 the finished-downloads
 * DownloadList.
 */
package com.obvitix.updater.download.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obvitix.updater.R;

/**
 * The download manager screen: the running and paused downloads, and a page of the finished
 * ones.
 */
public class DownloadPagerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_pager_activity);
        // Called before the pager is given an adapter, so it runs before any page fragment is
        // created.
        NetReceiver.setNetStatus((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        ViewPager pager = (ViewPager) findViewById(R.id.download_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when no fragment exists yet for the
                // position, so each call builds a new instance.
                return position == 0 ? new DownloadingFragment() : new DownloadList();
            }
        });
    }
}
