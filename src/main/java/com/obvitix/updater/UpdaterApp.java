/*
 * Application subclass that stores itself in a static field in onCreate, looks up the account
 * manager (leaving it null on failure), runs the system, file and HTTP configure steps, then calls
 * FotaQuene.getInstance. It also keeps a list of activities that can be finished together, plus
 * shared group and contact lists that other code sets and reads.
 */
package com.obvitix.updater;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.obvitix.server.external.manager.AccountSystemManager;
import com.obvitix.updater.backup.domain.ContactInfo;
import com.obvitix.updater.backup.domain.Group;
import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.post.FotaQuene;

import java.util.ArrayList;
import java.util.List;

public class UpdaterApp extends Application{
	
	private static final String TAG = UpdaterApp.class.getSimpleName();
	AccountSystemManager mAccountManager;
	
	public AccountSystemManager getAccountManager() {
		return mAccountManager;
	}
	/**
	 * Set only in onCreate, so getInstance returns null before the application is created.
	 */
	private static UpdaterApp instance;
	
	public static UpdaterApp getInstance() {
		return instance;
	}
	
	/**
	 * Created on the first add; the same activity can be added more than once.
	 */
	private ArrayList<Activity> activities;

	/**
	 * 	add activity cache
	 * @param activity
	 */
	public void addActivities(Activity activity) {
		if(activities == null){
			activities = new ArrayList<Activity>();
		}
		activities.add(activity);
	}
	
	/**
	 * 	finish and clear all cached activities
	 */
	public void finishActivities() {
		if (activities == null) {
			return;
		}
		// Walks from the end so removing index i never shifts entries not yet visited; the most
		// recently added activity finishes first, and the list is left empty.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i);
			activities.remove(i);
			a.finish();
		}
	}
	
	/**
	 * 	remove the given activity from cache
	 */
	public void removeTopActivity(Activity act){
		// Removes only the first matching entry, so an activity added twice remains once.
		if(activities != null && activities.contains(act)){
			activities.remove(act);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Log.d(TAG, "application init");
		// Any failure leaves mAccountManager null, so callers of getAccountManager must handle
		// null.
		try {
			mAccountManager = AccountSystemManager
					.getAccountSystemManager(this);
			Log.d(TAG, "AccountManager obtained");
		} catch (Exception e) { 
			Log.e(TAG, "cann't get AccountManager because :\n" + e.getMessage());
			mAccountManager = null;
		}
		
		// Runs after the account lookup whether or not it succeeded, in the order system, file,
		// then HTTP.
		SystemConfigure.configure(this);
		FileConfigure.configure(this);
		HttpConfigure.configure(this);
		
		// Called only to create the queue instance with this context; the returned object is
		// discarded.
		FotaQuene.getInstance(this);
	}
	
	/**
	 * These setters store the caller's list itself, so later changes to that list are visible
	 * through the getters.
	 */
	private ArrayList<Group> groups;
	public ArrayList<Group> getGroups() {
		return groups;
	}
	public void setGroups(ArrayList<Group> groups) {
		this.groups = groups;
	}
	
	private ArrayList<Group> restoreGroups;
	public ArrayList<Group> getRestoreGroups() {
		return restoreGroups;
	}
	public void setRestoreGroups(ArrayList<Group> restoreGroups) {
		this.restoreGroups = restoreGroups;
	}

	private List<ContactInfo> allContactInfos;
	public List<ContactInfo> getAllContactInfos() {
		return allContactInfos;
	}
	public void setAllContactInfos(List<ContactInfo> allContactInfos) {
		this.allContactInfos = allContactInfos;
	}
	
}
