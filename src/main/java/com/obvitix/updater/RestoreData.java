/*
 * Classifies a restore choice: a choice equal to the sms, contact, mms or call_log string yields
 * null; any other choice yields "app" when apkPath is non-null and null otherwise.
 */
package com.obvitix.updater;

import android.content.Context;

import com.obvitix.updater.backup.domain.AppInfo;

import java.util.ArrayList;

public class RestoreData {
	
	public static ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	
	public static String restore(Context context, String choice, String apkPath){
		if(context.getString(R.string.sms).equals(choice)){
			return null;
		}
		else if(context.getString(R.string.contact).equals(choice)){
			return null;
		}
		else if(context.getString(R.string.mms).equals(choice)){
			return null;
		}
		else if (context.getString(R.string.call_log).equals(choice)){
			return null;
		} else if(apkPath != null){
			return "app";
		}
		else {
			return null;
		}
	}

}
