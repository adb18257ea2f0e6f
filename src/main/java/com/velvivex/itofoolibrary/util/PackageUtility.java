/*
 * Sends a view intent for a market: uri built from this app's package name, optionally pinned to
 * one store app by its package. When no app can open it, the failure is logged instead of thrown.
 */
package com.velvivex.itofoolibrary.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PackageUtility
{
	/**
	 * Opens this app's page in an app store so the user can update it. marketPackageName picks
	 * the store app; null lets the system choose. Nothing happens when no store is installed.
	 */
	public static void launchAppDetail(Context context, String marketPackageName)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		if(marketPackageName != null && marketPackageName.length() > 0) {
			intent.setPackage(marketPackageName);
		}
		// The new-task flag lets this start from any context, not only an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch(ActivityNotFoundException e) {
			Log.w("PackageUtility", "No app store to open " + intent.getData());
		}
	}
}
