/*
 * Parses an attendance attachment reply into a record id, a user id and at most one photo URL.
 * AttachProto builds one after each successful query or upload and caches it in AttachList.
 */
package com.velvivex.toddlercare.data.event.attendance;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attach {

	public int _record_id;
	public int _user_id;
	public String _photo;

	private Attach() {
		_record_id = 0;
		_user_id = 0;
		_photo = null;
	}

	public static Attach parse(JSONObject jsonObject) {
		Attach attach = new Attach();

		attach._record_id = jsonObject.optInt("record_id");
		attach._user_id = jsonObject.optInt("user_id");

		JSONObject objContent = jsonObject.optJSONObject("content");
		if (objContent != null) {
			JSONArray arrPhoto = objContent.optJSONArray("photo");
			// Only the first photo entry is read. Without content, a photo array or an object at
			// index 0, _photo stays null.
			if (arrPhoto != null && arrPhoto.length() > 0) {
				JSONObject objPhoto = arrPhoto.optJSONObject(0);
				if (objPhoto != null) {
					attach._photo = objPhoto.optString("url");
				}
			}
		}

		return attach;
	}
}
