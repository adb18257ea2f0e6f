/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in's data: one kindergarten read from standin-data.json (beside this file), kept in
 * memory and changed by what the app sends, so later reads return it. The files in "files/" beside
 * the data (the apps' placeholder logos the data names) are held as if uploaded. Endpoints read and change
 * data() while holding the store's lock: synchronized (request.store) { ... }.
 */
public class Store
{
	/** The data file to read instead of the one beside this file. */
	public static final String SETTING_DATA = "toddlercare.standin.data";
	static final String DATA_FILE = "stubs/server/com/velvivex/standin/standin-data.json";

	private final JSONObject mData;
	private final Map<String, Integer> mSessions = new HashMap<>();
	private final Map<String, byte[]> mFiles = new HashMap<>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextId;

	Store(JSONObject data)
	{
		mData = data;
		mNextId = Math.max(maxId(data), 100000) + 1;
	}

	static Store load() throws IOException
	{
		String path = System.getProperty(SETTING_DATA);
		File file = path != null ? new File(path) : new File(System.getProperty("basedir", System.getProperty("user.dir")), DATA_FILE);
		try
		{
			Store store = new Store(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
			File[] held = new File(file.getParentFile(), "files").listFiles();
			for (int i = 0; held != null && i < held.length; i++)
			{
				store.mFiles.put("files/" + held[i].getName(), Files.readAllBytes(held[i].toPath()));
			}
			return store;
		}
		catch (JSONException e)
		{
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	private static int maxId(Object value)
	{
		int max = 0;
		if (value instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) value;
			for (java.util.Iterator<String> keys = obj.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				Object child = obj.opt(key);
				if (key.endsWith("id") && child instanceof Number)
				{
					max = Math.max(max, ((Number) child).intValue());
				}
				max = Math.max(max, maxId(child));
			}
		}
		else if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++)
			{
				max = Math.max(max, maxId(array.opt(i)));
			}
		}
		return max;
	}

	/** The whole data tree (community, departments, babies, guardians, staff, ...). */
	public JSONObject data()
	{
		return mData;
	}

	/** A new id, above every id of the data file. */
	public synchronized int nextId()
	{
		return mNextId++;
	}

	public synchronized JSONArray array(String key)
	{
		JSONArray array = mData.optJSONArray(key);
		if (array == null)
		{
			array = new JSONArray();
			put(mData, key, array);
		}
		return array;
	}

	/** The staff entry whose "account" is account (case ignored), or null. */
	public synchronized JSONObject findAccount(String account)
	{
		return findBy("staff", "account", account);
	}

	public synchronized JSONObject findUser(int userId)
	{
		JSONArray staff = array("staff");
		for (int i = 0; i < staff.length(); i++)
		{
			if (staff.optJSONObject(i).optInt("userid") == userId)
			{
				return staff.optJSONObject(i);
			}
		}
		return null;
	}

	/** The first entry of the array key whose field equals value (text compared case-insensitively). */
	public synchronized JSONObject findBy(String key, String field, String value)
	{
		if (value == null || value.isEmpty())
		{
			return null;
		}
		JSONArray array = array(key);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject entry = array.optJSONObject(i);
			if (entry != null && value.equalsIgnoreCase(entry.optString(field)))
			{
				return entry;
			}
		}
		return null;
	}

	synchronized String openSession(JSONObject account)
	{
		byte[] bytes = new byte[24];
		mRandom.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes)
		{
			token.append(String.format("%02x", b));
		}
		mSessions.put(token.toString(), account.optInt("userid"));
		return token.toString();
	}

	synchronized JSONObject sessionAccount(String token)
	{
		Integer userId = token == null ? null : mSessions.get(token);
		return userId == null ? null : findUser(userId);
	}

	synchronized void closeSession(String token)
	{
		mSessions.remove(token);
	}

	/** Keeps an uploaded file; answers its path relative to the server ("files/12-logo.jpg"). */
	public synchronized String saveFile(Request.Upload upload)
	{
		String name = upload.fileName == null || upload.fileName.isEmpty() ? "file" : upload.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		String path = "files/" + nextId() + "-" + name;
		mFiles.put(path, upload.bytes);
		return path;
	}

	synchronized byte[] readFile(String path)
	{
		return mFiles.get(path);
	}

	public static void put(JSONObject obj, String key, Object value)
	{
		try
		{
			obj.put(key, value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(key, e);
		}
	}

	/** A new object holding only value under key. */
	public static JSONObject with(String key, Object value)
	{
		JSONObject obj = new JSONObject();
		put(obj, key, value);
		return obj;
	}
}
