/*
 * Passes the application and fixed identifying values for this app's package to the library's
 * SystemInfo constructor.
 */
package com.velvivex.toddlercare.network;

import android.app.Application;

public class SystemInfo extends com.velvivex.itofoolibrary.network.SystemInfo {

	public SystemInfo(Application app) {
		super(app, "com.velvivex.toddlercare", "12.20.0", 123);
	}
}
