/*
 * Pulls the extension out of a file path or URL, cutting off any query or fragment before it looks
 * at the last name.
 */
package com.velvivex.itofoolibrary.util;

public class StorageUtility
{
	/**
	 * The extension of a file name or path without its dot, e.g. "png" for "/a/b/sign.png";
	 * an empty string when the last name has none. A URL's query or fragment is not part of it.
	 */
	public static String getFileExt(String path)
	{
		if(path == null) {
			return "";
		}
		int end = path.length();
		int query = path.indexOf('?');
		if(query >= 0) {
			end = query;
		}
		int fragment = path.indexOf('#');
		if(fragment >= 0 && fragment < end) {
			end = fragment;
		}
		String name = path.substring(path.lastIndexOf('/', end - 1) + 1, end);
		int dot = name.lastIndexOf('.');
		// A dot at index 0 (".nomedia") or at the very end ("a.") gives no extension. An empty
		// path gives a name of "" and so returns "".
		if(dot <= 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1);
	}
}
