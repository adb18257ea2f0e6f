/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/** What an endpoint is given: the caller's session, the parameters and the uploaded files. */
public class Request
{
	/** A file part of a multipart request; its name is the part name (for REST forms a JsonPath). */
	public static final class Upload
	{
		public final String name;
		public final String fileName;
		public final String mimeType;
		public final byte[] bytes;

		Upload(String name, String fileName, String mimeType, byte[] bytes)
		{
			this.name = name;
			this.fileName = fileName;
			this.mimeType = mimeType;
			this.bytes = bytes;
		}
	}

	public final Store store;
	/** The logged-in account (an entry of the data file's "staff"), or null. */
	public final JSONObject account;
	/** The session's token, or null. */
	public final String token;
	/** The community the app names as the request's context (0 for none). */
	public final int communityId;
	public final String method;
	public final String path;
	/** Command parameters, the REST JSON body, or a form's "parameters" part; never null. */
	public final JSONObject params;
	public final Map<String, String> query;
	public final Map<String, String> fields;
	public final List<Upload> uploads;
	final Map<String, String> pathVars;

	Request(Store store, JSONObject account, String token, int communityId, String method, String path, JSONObject params,
			Map<String, String> query, Map<String, String> fields, List<Upload> uploads, Map<String, String> pathVars)
	{
		this.store = store;
		this.account = account;
		this.token = token;
		this.communityId = communityId;
		this.method = method;
		this.path = path;
		this.params = params;
		this.query = query;
		this.fields = fields;
		this.uploads = uploads;
		this.pathVars = pathVars;
	}

	public String pathVar(String name)
	{
		return pathVars.get(name);
	}

	public int pathVarInt(String name)
	{
		return Integer.parseInt(pathVars.get(name));
	}

	public int userId()
	{
		return account == null ? 0 : account.optInt("userid");
	}
}
