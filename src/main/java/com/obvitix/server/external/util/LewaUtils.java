/*
 * Turns an implicit service intent into an explicit one before binding. The target is resolved
 * through the PackageManager, so the bind names a concrete package and class.
 */
package com.obvitix.server.external.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;

public class LewaUtils {

	/**
	 * Binds to the service that answers the intent's action. Returns false, without binding, when
	 * no installed service answers it. The connection's callbacks run on handler.
	 */
	public static boolean bindService(Context context, Handler handler, Intent intent,
			ServiceConnection conn, int flags) {
		ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		if (info == null || info.serviceInfo == null) {
			return false;
		}
		// Copying leaves the caller's intent unchanged; the copy keeps the action and extras and
		// gains the resolved component.
		Intent explicit = new Intent(intent);
		explicit.setComponent(new ComponentName(info.serviceInfo.packageName,
				info.serviceInfo.name));
		// The handler's post method serves as the Executor, so conn's callbacks are delivered on
		// the handler's thread.
		return context.bindService(explicit, flags, handler::post, conn);
	}
}
