/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * The pages the app opens in its web views, one plain page each: GET /webapp/{appid}/index.html
 * (hybrid apps) and /app/{uri} at any depth (apps by their "uri", the help at /app/help/, ...)
 * where no other path under /app/ answers. A page is titled with the name of the community's app it belongs to (its
 * "applications", by appid or uri; else the page's first path part) and lists the parameters it
 * was given (its query). No session is needed: a web view sends none.
 */
public class WebPageEndpoints
{
	public static void register(Endpoints e)
	{
		e.openRest("GET", "/webapp/{appid}/index.html", req -> page(req, req.pathVar("appid"), null));
		e.openRest("GET", "/app/{uri*}", req -> page(req, req.pathVar("uri").split("/")[0], req.pathVar("uri")));
	}

	static Reply page(Request req, String appId, String uri)
	{
		String title = appId;
		synchronized (req.store)
		{
			JSONObject community = req.store.data().optJSONObject("community");
			JSONArray apps = community == null ? null : community.optJSONArray("applications");
			for (int i = 0; apps != null && i < apps.length(); i++)
			{
				JSONObject app = apps.optJSONObject(i);
				String appUri = app.optString("uri").replaceAll("^/+|/+$", "");
				if (app.optString("appid").equals(appId) || (uri != null && !appUri.isEmpty() && appUri.equals(uri)))
				{
					title = app.optString("name");
					break;
				}
			}
		}
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(escape(title)).append("</title></head>\n<body><h1>").append(escape(title)).append("</h1>\n<ul>\n");
		for (Map.Entry<String, String> parameter : new TreeMap<>(req.query).entrySet())
		{
			html.append("<li>").append(escape(parameter.getKey())).append(" = ").append(escape(parameter.getValue())).append("</li>\n");
		}
		html.append("</ul></body></html>\n");
		return Reply.page(200, html.toString());
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
