/*
 * Three identity values are fixed at construction and never change, and getUserAgent joins them
 * into one text; it is the only place that reads the package name and the version code.
 */
package com.velvivex.itofoolibrary.network;

import android.app.Application;

/**
 * What the app tells the server about itself: its package, version name and version code. Network
 * sends it with every request.
 */
public abstract class SystemInfo
{
	private final String mPackageName;
	private final String mAppVersion;
	private final int mVersionCode;

	/**
	 * The app argument is not stored; only the three given values are kept.
	 */
	public SystemInfo(Application app, String packageName, String appVersion, int versionCode)
	{
		mPackageName = packageName;
		mAppVersion = appVersion;
		mVersionCode = versionCode;
	}

	public String getAppVersion()
	{
		return mAppVersion;
	}

	/** "com.example.app/1.2.3 (45)". */
	String getUserAgent()
	{
		return mPackageName + "/" + mAppVersion + " (" + mVersionCode + ")";
	}
}
