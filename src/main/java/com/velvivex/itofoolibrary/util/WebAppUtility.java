/*
 * Every launch ends in start, which adds FLAG_ACTIVITY_NEW_TASK for a non-activity context and
 * logs instead of throwing when no app handles the intent. startWebAppByAppJSON dispatches on the
 * app's type: web and native apps go to the application, while hybrid ones get a URL on the
 * server's SSL domain. A hybrid app opens CordovaWebActivity with title, url and app_type in an
 * "args" bundle.
 */
package com.velvivex.itofoolibrary.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.CordovaWebActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONObject;

/** Opens web pages, phone numbers and the unit's web apps. */
public class WebAppUtility
{
	private static final String TAG = "WebAppUtility";

	public static void startBrowser(Context context, String url)
	{
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void telPhoneNumber(Context context, String number)
	{
		// The dialer opens with the number filled in; no call is placed.
		start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	/** The service's home page in the browser. */
	public static void goHomePage(Activity activity)
	{
		startBrowser(activity, Network.getInstance().getDomainSSL());
	}

	/**
	 * Opens an app of the toolbox by its "type": "web" in the web view, "native" as a screen of
	 * this app, "hybrid" as a web app with the startup params.
	 */
	public static void startWebAppByAppJSON(BaseFragment fragment, JSONObject app, JSONObject params, ArrayList<Integer> ids)
	{
		// An unknown or missing type opens nothing.
		String type = app.optString("type");
		if ("web".equals(type))
		{
			BaseApplication.sharedApplication().openWebViewApp(fragment, app, ids);
		}
		else if ("native".equals(type))
		{
			BaseApplication.sharedApplication().openNativeApp(fragment, app);
		}
		else if ("hybrid".equals(type))
		{
			startHybridAppByAppJSON(fragment.getActivity(), app, params);
		}
	}

	/**
	 * A web app served by the unit's server at "webapp/<appid>/index.html", or at the params'
	 * "evolutionurl"; the params go along as the query "params".
	 */
	public static void startHybridAppByAppJSON(Context context, JSONObject app, JSONObject params)
	{
		if (app == null || context == null)
		{
			return;
		}
		// optString returns "" for a missing key. The appid path is therefore used both without
		// params and when params have no evolutionurl.
		String path = params != null ? params.optString("evolutionurl") : "";
		if (TextUtils.isEmpty(path))
		{
			// An appid of 12 gives domain + "/webapp/12/index.html".
			path = "webapp/" + app.optString("appid") + "/index.html";
		}
		Uri.Builder url = Uri.parse(Network.getInstance().getDomainSSL() + "/" + path).buildUpon();
		if (params != null)
		{
			// The whole params object travels as one JSON string, which the builder encodes.
			url.appendQueryParameter("params", params.toString());
		}
		Bundle args = new Bundle();
		args.putString("title", app.optString("name"));
		args.putString("url", url.build().toString());
		args.putString("app_type", "hybrid");
		Intent intent = new Intent(context, CordovaWebActivity.class);
		intent.putExtra("args", args);
		start(context, intent);
	}

	static void start(Context context, Intent intent)
	{
		// Starting an activity from a non-activity context needs a new task.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.w(TAG, "no activity for " + intent);
		}
	}
}
