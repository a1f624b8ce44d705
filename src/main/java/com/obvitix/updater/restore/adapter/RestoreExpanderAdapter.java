package com.obvitix.updater.restore.adapter;

import android.content.Context;

import com.obvitix.updater.backup.adapter.BackupExpanderAdapter;
import com.obvitix.updater.backup.domain.Group;
import com.obvitix.updater.restore.RestoreListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The expandable pick list of one backup; it shows the first list of groups and drives the
 * restore screen's start button.
 */
public class RestoreExpanderAdapter extends BackupExpanderAdapter {

	public RestoreExpanderAdapter(Context context, List<ArrayList<Group>> list) {
		super(context, list.get(0));
	}

	@Override
	protected void setStartEnabled(boolean enabled) {
		RestoreListActivity.btn_start_restore.setEnabled(enabled);
		RestoreListActivity.changeButtonTextColor(enabled);
	}
}
