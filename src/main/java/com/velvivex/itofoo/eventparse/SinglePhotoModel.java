/*
 * Keeps one photo field of an event as three values: an uploaded server path, a pending local file
 * and a replaced photo. parse fills the model from a JSON object, checkChangedWithEvent compares
 * the model with that object, and encode or encodeToJSONObject writes it back, the second one with
 * the local file too. Empty strings count as absent throughout.
 */
package com.velvivex.itofoo.eventparse;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo of an event field, such as a signature: the uploaded photo (a server path), or a
 * local file still to upload, and the uploaded photo it replaces. In the event JSON the field
 * holds the server path and "<field>_local_file" the local file.
 */
public class SinglePhotoModel
{
	private final String mKey;
	public String targetPhoto;
	public String targetLocalFile;
	public String targetDeletedPhoto;

	/**
	 * @param key the field of the event JSON; null for a photo kept outside the JSON.
	 */
	public SinglePhotoModel(String key)
	{
		mKey = key;
	}

	/** Reads the field (and its local file) from a JSON object; a null object clears the model. */
	public void parse(JSONObject obj)
	{
		// Resetting first makes fields absent from the object end up null, and it always clears
		// targetDeletedPhoto.
		reset();
		if(obj == null || mKey == null)
			return;
		targetPhoto = emptyToNull(obj.optString(mKey, null));
		targetLocalFile = emptyToNull(obj.optString(mKey + "_local_file", null));
	}

	public void reset()
	{
		targetPhoto = null;
		targetLocalFile = null;
		targetDeletedPhoto = null;
	}

	public boolean hasPhoto()
	{
		return !TextUtils.isEmpty(targetPhoto) || !TextUtils.isEmpty(targetLocalFile);
	}

	public boolean isEmpty()
	{
		return !hasPhoto();
	}

	/**
	 * True when this model differs from the photo the object holds: a new local file, or another
	 * (or no) uploaded photo.
	 */
	public boolean checkChangedWithEvent(JSONObject obj)
	{
		// Any pending local file counts as a change. Otherwise an empty path and a missing path
		// compare equal: a targetPhoto of "" against no field gives null and null, so there is no
		// change.
		if(!TextUtils.isEmpty(targetLocalFile))
			return true;
		String saved = (obj == null || mKey == null) ? null : emptyToNull(obj.optString(mKey, null));
		return !TextUtils.equals(emptyToNull(targetPhoto), saved);
	}

	/** Writes the uploaded photo into the field; without one the field is removed. */
	public void encode(JSONObject obj) throws JSONException
	{
		if(obj == null || mKey == null)
			return;
		if(TextUtils.isEmpty(targetPhoto))
			obj.remove(mKey);
		else
			obj.put(mKey, targetPhoto);
	}

	/** Writes the uploaded photo and the local file still to upload. */
	public void encodeToJSONObject(JSONObject obj) throws JSONException
	{
		encode(obj);
		if(obj == null || mKey == null)
			return;
		// An empty local file removes the key, so no earlier path stays in the object.
		if(TextUtils.isEmpty(targetLocalFile))
			obj.remove(mKey + "_local_file");
		else
			obj.put(mKey + "_local_file", targetLocalFile);
	}

	static String emptyToNull(String value)
	{
		return TextUtils.isEmpty(value) ? null : value;
	}
}
