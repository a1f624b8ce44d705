/*
 * Shows short toasts through one shared Toast, so a new message replaces the visible text instead
 * of queuing behind it.
 */
package com.obvitix.updater.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
	private static Toast toast=null;
	public static void showTextToast(String str,Context mContext){
		if(toast==null){
			toast=Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
		}else {
			toast.setText(str);
		}
		toast.show();
	}
}
