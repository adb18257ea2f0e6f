/*
 * Holds one department-transfer handover log for a child: the transfer time, the departing and
 * receiving department with teacher and signature, six yes/no note sections and an optional
 * confirmer. parse reads the server JSON, encode writes the same shape back, and encodeToSubmit
 * writes a variant for upload. In that variant, a signature stored as a local file is blanked and
 * sent as a form attachment keyed by its JSONPath. generateCommitFormData must run first, because
 * it creates the map that encodeToSubmit fills; onFormResponse later reads the same keys from the
 * server reply to place each uploaded file at its returned URL.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer.editor;

import android.text.TextUtils;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.ReadContext;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.StorageUtility;
import com.velvivex.toddlercare.data.event.EventOperation;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorData {

	/**
	 * 
	 * 交班表日誌新編輯結構
	 * 
	 */

	public static class CommitFormData {
		/**
		 * Request body as built by encodeToSubmit; it replaces the empty object set in the
		 * constructor.
		 */
		public JSONObject parameters;
		/**
		 * Filled only when a signature comes from a local file, e.g. key "$.content.oldsign"
		 * mapped to that file's upload object.
		 */
		public Map<String, Object> attachments; // <json path, attachment object>

		public CommitFormData() {
			parameters = new JSONObject();
			attachments = new HashMap<String, Object>();
		}
	}

	public static class Confirmed {
		public int id;
		public String name;

		public JSONObject encode() throws JSONException {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", id);
			jsonObject.put("name", name);

			return jsonObject;
		}

		/**
		 * A null argument gives null; a missing "id" becomes 0 and a missing "name" becomes null.
		 */
		public static Confirmed parse(JSONObject jsonObject) {
			if (jsonObject == null) {
				return null;
			}

			Confirmed data = new Confirmed();
			data.id = Network.parseIntValue(jsonObject, "id", 0);
			data.name = Network.parseStringValue(jsonObject, "name", null);

			return data;
		}
	}

	public static class DepInfo {
		public String depName;
		public String teacherName;
		public String teacherSign;
		public LocalSign localSign;

		public static class LocalSign {
			public String url; // 簽名圖片的 URL
			public String file; // thumbnails 暫存

			/**
			 * Uses optString, so a missing "url" or "file" key yields an empty string rather than
			 * null; encodeToSubmit checks both with isEmpty.
			 */
			public static LocalSign parse(JSONObject jsonObject) {
				if (jsonObject == null) {
					return null;
				}

				LocalSign data = new LocalSign();
				data.url = jsonObject.optString("url");
				data.file = jsonObject.optString("file");

				return data;

			}

			public JSONObject encode() throws JSONException {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("url", this.url);
				jsonObject.put("file", this.file);

				return jsonObject;
			}
		}

	}

	public static class NoteCheck {
		public boolean check_none;
		public String note; // 上限:2000 字

		/**
		 * Stores the flag as 1 or 0 and the note unchanged; check_none true gives "checknone": 1.
		 */
		public JSONObject encode() throws JSONException {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("checknone", check_none ? 1 : 0);
			jsonObject.put("note", note);

			return jsonObject;
		}

		/**
		 * Reads the section from the given key of the parent object; if that key is absent or not
		 * an object, the result is null and the section counts as unset.
		 */
		public static NoteCheck parse(JSONObject jsonObject, String attribute) {
			JSONObject sub_object = jsonObject.optJSONObject(attribute);
			if (sub_object != null) {
				NoteCheck data = new NoteCheck();
				data.check_none = Network.parseBooleanExValue(sub_object, "checknone", false);
				data.note = Network.parseStringValue(sub_object, "note", null);
				return data;
			}

			return null;
		}

		/**
		 * Sends checknone 0 only when the section is switched on and has text. For example,
		 * check_none false with note "" still sends 1, so an empty ticked section is reported as
		 * "none".
		 */
		public JSONObject encodeToSubmit() throws JSONException {
			
			boolean is_check = (!check_none && !TextUtils.isEmpty(note));
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("checknone", is_check ? 0 : 1);
			jsonObject.put("note", note);

			return jsonObject;
		}
	}

	public String babyName;
	public GregorianCalendar time;
	public int babyId;
	public DepInfo oldDepInfo;
	public DepInfo newDepInfo;
	public NoteCheck eating;
	public NoteCheck sleeping;
	public NoteCheck health;
	public NoteCheck goods;
	public NoteCheck guardian_remark;
	public NoteCheck others;
	public int id;
	public Confirmed confirmer;
	public boolean isEdit;

	/**
	 * Missing numbers default to 0 and missing strings to null. Both DepInfo objects are always
	 * created, even without a "content" object, so the encoders can read their fields. Note
	 * sections and confirmer stay null unless present. The response key "else" maps to others.
	 */
	public static EditorData parse(JSONObject jsonObject) {
		EditorData data = new EditorData();

		data.id = Network.parseIntValue(jsonObject, "id", 0);
		data.babyId = Network.parseIntValue(jsonObject, "babyid", 0);
		data.babyName = Network.parseStringValue(jsonObject, "babyname", null);
		data.time = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObject, "time"));
		data.oldDepInfo = new DepInfo();
		data.newDepInfo = new DepInfo();
		JSONObject subObject = jsonObject.optJSONObject("content");
		if (subObject != null) {
			data.oldDepInfo.depName = Network.parseStringValue(subObject, "olddep", null);
			data.oldDepInfo.teacherName = Network.parseStringValue(subObject, "oldteacher", null);
			data.oldDepInfo.teacherSign = Network.parseStringValue(subObject, "oldsign", null);
			data.oldDepInfo.localSign = DepInfo.LocalSign.parse(Network.parseJSONObjectValue(subObject, "oldsign_local"));

			data.newDepInfo.depName = Network.parseStringValue(subObject, "newdep", null);
			data.newDepInfo.teacherName = Network.parseStringValue(subObject, "newteacher", null);
			data.newDepInfo.teacherSign = Network.parseStringValue(subObject, "newsign", null);
			data.newDepInfo.localSign = DepInfo.LocalSign.parse(Network.parseJSONObjectValue(subObject, "newsign_local"));

			data.eating = NoteCheck.parse(subObject, "eating");
			data.sleeping = NoteCheck.parse(subObject, "sleeping");
			data.health = NoteCheck.parse(subObject, "health");
			data.goods = NoteCheck.parse(subObject, "goods");
			data.guardian_remark = NoteCheck.parse(subObject, "guardianremark");
			data.others = NoteCheck.parse(subObject, "else");

			data.confirmer = Confirmed.parse(Network.parseJSONObjectValue(subObject, "confirmer"));
		}
		// Read from the top level, not from "content"; encode writes it back as 1 or 0.
		data.isEdit = Network.parseBooleanExValue(jsonObject, "isedit", false);

		return data;
	}

	/**
	 * A JSONException is only printed, so the caller may get a partly filled object. oldDepInfo
	 * and newDepInfo must be non-null, as parse guarantees.
	 */
	public JSONObject encode() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("babyid", babyId);
			jsonObject.put("babyname", babyName);
			if (time != null) {
				jsonObject.put("time", BabyEvent.createJSONObject(time));
			}
			JSONObject contentObject = new JSONObject();
			contentObject.put("olddep", oldDepInfo.depName);
			contentObject.put("oldteacher", oldDepInfo.teacherName);
			contentObject.put("oldsign", oldDepInfo.teacherSign);
			if (oldDepInfo.localSign != null) {
				contentObject.put("oldsign_local", oldDepInfo.localSign.encode());
			}
			contentObject.put("newdep", newDepInfo.depName);
			contentObject.put("newteacher", newDepInfo.teacherName);
			contentObject.put("newsign", newDepInfo.teacherSign);
			if (newDepInfo.localSign != null) {
				contentObject.put("newsign_local", newDepInfo.localSign.encode());
			}

			if (eating != null) {
				contentObject.put("eating", eating.encode());
			}
			if (sleeping != null) {
				contentObject.put("sleeping", sleeping.encode());
			}
			if (health != null) {
				contentObject.put("health", health.encode());
			}
			if (goods != null) {
				contentObject.put("goods", goods.encode());
			}
			if (guardian_remark != null) {
				contentObject.put("guardianremark", guardian_remark.encode());
			}
			if (others != null) {
				contentObject.put("else", others.encode());
			}

			if (confirmer != null) {
				contentObject.put("confirmer", confirmer.encode());
			}

			jsonObject.put("content", contentObject);

			jsonObject.put("isedit", isEdit ? 1 : 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Same layout as encode, with two differences: note sections go through
	 * NoteCheck.encodeToSubmit, and signatures are resolved from localSign. Attachments are added
	 * both to the caller's map and to _mapFormInputStreamObject, so that map must already exist;
	 * generateCommitFormData creates it.
	 */
	public JSONObject encodeToSubmit(Map<String, Object> mapFormFiles) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("babyid", babyId);
			jsonObject.put("babyname", babyName);
			if (time != null) {
				jsonObject.put("time", BabyEvent.createJSONObject(time));
			}
			JSONObject contentObject = new JSONObject();
			contentObject.put("olddep", oldDepInfo.depName);
			contentObject.put("oldteacher", oldDepInfo.teacherName);
			// Default signature value, used when localSign is null or has neither url nor file.
			contentObject.put("oldsign", oldDepInfo.teacherSign);
			if (oldDepInfo.localSign != null) {
				// An already uploaded URL wins over a local file.
				if (!TextUtils.isEmpty(oldDepInfo.localSign.url)) {
					contentObject.put("oldsign", oldDepInfo.localSign.url);
				} else if (!TextUtils.isEmpty(oldDepInfo.localSign.file)) {
					// The extension decides the attachment's file name and MIME type.
					String path = oldDepInfo.localSign.file;
					String path_ext = StorageUtility.getFileExt(path);

					// 降指定欄為空字串
					contentObject.put("oldsign", "");

					// 提交附加資料
					Network.FormFileInputStreamObject attachment = createAttachmentObject(path, "$.content.oldsign",
							"oldsign", path_ext);

					// Keyed by the JSONPath of the blanked field so that onFormResponse can read
					// the server-assigned URL from the same path.
					mapFormFiles.put("$.content.oldsign", attachment);
					_mapFormInputStreamObject.put("$.content.oldsign", attachment);

				}
			}
			contentObject.put("newdep", newDepInfo.depName);
			contentObject.put("newteacher", newDepInfo.teacherName);
			// Same precedence as the old signature: url, then local file, then teacherSign.
			contentObject.put("newsign", newDepInfo.teacherSign);
			if (newDepInfo.localSign != null) {
				if (!TextUtils.isEmpty(newDepInfo.localSign.url)) {
					contentObject.put("newsign", newDepInfo.localSign.url);
				} else if (!TextUtils.isEmpty(newDepInfo.localSign.file)) {
					String path = newDepInfo.localSign.file;
					String path_ext = StorageUtility.getFileExt(path);

					// 降指定欄為空字串
					contentObject.put("newsign", "");

					// 提交附加資料
					Network.FormFileInputStreamObject attachment = createAttachmentObject(path, "$.content.newsign",
							"newsign", path_ext);

					mapFormFiles.put("$.content.newsign", attachment);
					_mapFormInputStreamObject.put("$.content.newsign", attachment);
				}
			}

			if (eating != null) {
				contentObject.put("eating", eating.encodeToSubmit());
			}
			if (sleeping != null) {
				contentObject.put("sleeping", sleeping.encodeToSubmit());
			}
			if (health != null) {
				contentObject.put("health", health.encodeToSubmit());
			}
			if (goods != null) {
				contentObject.put("goods", goods.encodeToSubmit());
			}
			if (guardian_remark != null) {
				contentObject.put("guardianremark", guardian_remark.encodeToSubmit());
			}
			if (others != null) {
				contentObject.put("else", others.encodeToSubmit());
			}

			// Confirmer is written the same way as in encode.
			if (confirmer != null) {
				contentObject.put("confirmer", confirmer.encode());
			}

			jsonObject.put("content", contentObject);

			jsonObject.put("isedit", isEdit ? 1 : 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * A log counts as confirmed as soon as a confirmer object was parsed or set, whatever its id
	 * or name.
	 */
	public boolean isConfirmed() {
		return (confirmer != null);
	}

	public boolean isEditable() {
		// Unconfirmed logs are editable by anyone; confirmed ones only when EventOperation reports
		// a unit manager.
		return (!isConfirmed() || EventOperation.isUnitManager());
	}

	/**
	 * Pending uploads by JSONPath, kept between generateCommitFormData and onFormResponse; null
	 * when no submission is pending.
	 */
	public Map<String, Network.FormInputStreamObject> _mapFormInputStreamObject;

	/**
	 * Wraps the local file so that the form field name is the JSONPath and the file name is the
	 * key plus extension, e.g. "newsign" and "png" give "newsign.png".
	 */
	private Network.FormFileInputStreamObject createAttachmentObject(String filePath, final String jsonPath,
			final String keySignaturePhoto, final String ext) {
		Network.FormFileInputStreamObject attachment = new Network.FormFileInputStreamObject(filePath) {

			@Override
			public String getName() {
				return jsonPath;
			}

			@Override
			public String getFileName() {
				String fileName = keySignaturePhoto;
				fileName += (!TextUtils.isEmpty(ext) ? "." + ext : "");
				return fileName;
			}

			@Override
			public String getMimeType() {
				// Only a "png" extension in any letter case gives PNG; an empty or other
				// extension, such as "jpg", gives JPEG.
				if (TextUtils.isEmpty(ext) || !ext.equalsIgnoreCase("png"))
					return Mime.MIME_IMAGE_JPEG.getMimeType();
				return Mime.MIME_IMAGE_PNG.getMimeType();
			}

			@Override
			public void copyTo(String dest) {
				super.copyTo(dest);
			}

		};

		return attachment;
	}

	// 使用新編輯結構
	public CommitFormData generateCommitFormData() {
		// A new map on each call drops attachments left from an earlier submission that got no
		// response.
		_mapFormInputStreamObject = new HashMap<String, Network.FormInputStreamObject>();

		CommitFormData formData = new CommitFormData();
		formData.parameters = encodeToSubmit(formData.attachments);

		return formData;

	}

	/**
	 * For each pending JSONPath, reads a string from the server reply at that path and copies the
	 * local file to the formatted photo URL. A missing path or an empty value skips that
	 * attachment. The map is then cleared, so a repeated call does nothing.
	 */
	public void onFormResponse(JSONObject jsonObject) {
		if (_mapFormInputStreamObject != null) {
			for (String jsonPath : _mapFormInputStreamObject.keySet()) {
				// The reply is reparsed for every key; the result is the same each time.
				ReadContext context = JsonPath.parse(jsonObject.toString());

				String URL = null;
				try {
					URL = context.read(jsonPath);
				} catch (PathNotFoundException e) {
					URL = null;
				}

				Network.FormInputStreamObject dest = _mapFormInputStreamObject.get(jsonPath);

				if(dest != null && (!TextUtils.isEmpty(URL)) ){
					dest.copyTo(BabyUtility.formatPhotoUrl(URL));
				}
			}
			_mapFormInputStreamObject = null;
		}
	}

	/**
	 * Index order is 0 eating, 1 sleeping, 2 health, 3 goods, 4 guardian_remark, 5 others,
	 * matching setNoteItem; an index outside 0–5 throws ArrayIndexOutOfBoundsException.
	 */
	public NoteCheck getNoteItem(int itemIndex) {
		NoteCheck objs[] = { eating, sleeping, health, goods, guardian_remark, others };
		return objs[itemIndex];
	}

	/**
	 * Uses the same index order as getNoteItem; an index outside 0–5 is ignored.
	 */
	public void setNoteItem(NoteCheck data, int itemIndex) {
		switch (itemIndex) {
		case 0:
			eating = data;
			break;
		case 1:
			sleeping = data;
			break;
		case 2:
			health = data;
			break;
		case 3:
			goods = data;
			break;
		case 4:
			guardian_remark = data;
			break;
		case 5:
			others = data;
			break;

		default:
			break;
		}
	}

}
