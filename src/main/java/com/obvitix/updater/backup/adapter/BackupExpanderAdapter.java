/*
 * Shows the backup groups and their items in an expandable list and keeps the check marks and the
 * screen's start button in step. Taps on an item or a group flip the checked flags of the AppInfo
 * objects in the shared groups list. Every change then goes through updateStartButton, which
 * derives each group's flag from its items, enables the start button if any item is checked and
 * asks the list to redraw. The view methods only read those flags, so the check boxes always show
 * the model rather than a state of their own.
 */
package com.obvitix.updater.backup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvitix.updater.R;
import com.obvitix.updater.backup.BackupActivity;
import com.obvitix.updater.backup.domain.AppInfo;
import com.obvitix.updater.backup.domain.Group;

import java.util.ArrayList;

/**
 * The expandable list of groups and their items with a check box each. A tap on an item toggles
 * it, a tap on a group toggles all its items; the start button is enabled while anything is
 * checked.
 */
public class BackupExpanderAdapter extends BaseExpandableListAdapter implements
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * The caller's list itself is kept, not a copy, so the check changes made here are seen by
	 * whoever reads these groups later.
	 */
	private ArrayList<Group> groups;
	private LayoutInflater inflater;
	private Context context;

	public BackupExpanderAdapter(Context context, ArrayList<Group> groups) {
		this.context = context;
		this.groups = groups;
		inflater = LayoutInflater.from(context);
		// Runs once at construction so that group flags and the button already match any items
		// that were checked before the adapter was made.
		updateStartButton();
	}

	/**
	 * Enables the start button of the screen while at least one item is checked.
	 */
	protected void setStartEnabled(boolean enabled) {
		// Reaches the button through static members of BackupActivity rather than through a
		// reference held by this adapter.
		BackupActivity.btn_start_backup.setEnabled(enabled);
		BackupActivity.changeButtonTextColor(enabled);
	}

	private void updateStartButton() {
		boolean any = false;
		for (Group group : groups) {
			// An empty group starts at false and so is never shown checked; otherwise all stays
			// true only if every item is checked, e.g. items true,false give all=false while
			// any=true.
			boolean all = group.getAppinforsCount() > 0;
			for (int i = 0; i < group.getAppinforsCount(); i++) {
				boolean checked = group.getAppInfoItem(i).isChecked();
				any |= checked;
				all &= checked;
			}
			// The group flag is set only here, which is what onGroupClick reads to decide which
			// way to toggle.
			group.setChecked(all);
		}
		setStartEnabled(any);
		// The rows read the flags only when they are rebuilt, so without this the check boxes
		// would keep their old marks.
		notifyDataSetChanged();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		AppInfo info = getChild(groupPosition, childPosition);
		info.setChecked(!info.isChecked());
		updateStartButton();
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		Group group = getGroup(groupPosition);
		// A fully checked group has its flag true, so the tap clears every item; a partly checked
		// or unchecked group is false, so every item is checked. Example: items true,false give a
		// false group flag, and both become true.
		boolean checked = !group.isChecked();
		for (int i = 0; i < group.getAppinforsCount(); i++) {
			group.getAppInfoItem(i).setChecked(checked);
		}
		updateStartButton();
		// Returning true marks the tap as handled, so the list does not expand or collapse the
		// group on this click.
		return true;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getAppinforsCount();
	}

	@Override
	public Group getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public AppInfo getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getAppInfoItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// A recycled row is reused and only its title and check box are set again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_expand_group_item, parent, false);
		}
		Group group = getGroup(groupPosition);
		((TextView) convertView.findViewById(R.id.group_title)).setText(group.getTitle());
		((CheckBox) convertView.findViewById(R.id.group_checkbox)).setChecked(group.isChecked());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_expand_child_item, parent, false);
		}
		AppInfo info = getChild(groupPosition, childPosition);
		((ImageView) convertView.findViewById(R.id.item_icon)).setImageDrawable(info.getIcon());
		((TextView) convertView.findViewById(R.id.item_name)).setText(info.getAppname());
		// The match below depends on the group title equalling the first string of
		// R.array.group_item_0; rows of any other group get an empty count text.
		TextView count = (TextView) convertView.findViewById(R.id.item_count);
		// Only the system data group carries record counts; an app is one item.
		boolean isData = context.getResources().getStringArray(R.array.group_item_0)[0]
				.equals(getGroup(groupPosition).getTitle());
		// Example: a count of 12 shows as (12).
		count.setText(isData ? "(" + info.getCount() + ")" : "");
		((CheckBox) convertView.findViewById(R.id.item_checkbox)).setChecked(info.isChecked());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable, or onChildClick would not be called for them.
		return true;
	}
}
