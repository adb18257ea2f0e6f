/*
 * Sends the get, form-post and delete requests for an attendance event's attachment. Before
 * handing the raw result to the caller's callback, each reply updates AttachList's cache. All
 * three methods build the same endpoint from the event ID and pass the community id from BabyList.
 * queryAttach and editAttach cache a freshly parsed Attach on success, while queryAttach on a 404
 * and deleteAttach on success drop the cached entry.
 */
package com.velvivex.toddlercare.data.event.attendance;

import android.net.Uri;
import android.text.TextUtils;

import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachProto {

	/**
	 * {id} is replaced by the event ID, so event 42 gives "/teacher/attendance/42/attach/", placed
	 * after the SSL service domain and "/v1".
	 */
	private static final String URL_ATTACH = "/teacher/attendance/{id}/attach/";

	static public void queryAttach(final ToddlerEvInfo toddlerEventInfo,
	                               final Network.OnJsonResult jsonResult) {
		String url = Network.getInstance().getDomainSSLService() + "/v1" + URL_ATTACH.replace("{id}", String.valueOf(toddlerEventInfo.getID()));

		Network.getInstance().jsonCommunityAppGet(BabyList
				.getInstance().getCommunityId(), url, null, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, String jsonRet, int error) {
				if (error == 0) {
					JSONObject jsonRoot = Network.parseJSONObject(jsonRet);
					if (jsonRoot != null) {
						Attach attach = Attach.parse(jsonRoot);
						AttachList.getInstance().updateAttachByEvent(toddlerEventInfo, attach);
					}
				} else if (error == 404) {
					// A 404 drops the cached entry; any other error leaves it as it was.
					AttachList.getInstance().removeAttachByEvent(toddlerEventInfo);
				}

				// Runs after the cache change, so the caller, such as AttachList, sees the updated
				// state.
				jsonResult.onJsonResult(requestId, jsonRet, error);
			}
		});
	}

	static public void editAttach(final ToddlerEvInfo toddlerEventInfo, final Uri photoUri,
	                              final Network.OnJsonResult jsonResult) {

		// The body is {"photo":[{"url":""}]}. The empty url is the slot whose JSON path names the
		// uploaded file's form part.
		JSONObject jsonContent = new JSONObject();
		try {
			JSONArray arrPhoto = new JSONArray();

			JSONObject objPhoto = new JSONObject();
			objPhoto.put("url", "");
			arrPhoto.put(objPhoto);

			jsonContent.put("photo", arrPhoto);
		} catch (JSONException e) {
			// JSONException is checked, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}

		final Map<String, Object> mapPhoto = new HashMap<>();

		// Fixed at 0, so one photo is sent: its part is named "$.photo[0].url", with file name
		// "image0.jpg" and the JPEG MIME type.
		int index = 0;
		final String jsonPath = String.format("$.photo[%d].url", index);
		final String key = String.format("image%d", index);
		final Network.FormPhotoObject photoObject = new Network.FormPhotoObject(photoUri.toString()) {
			@Override
			public String getName() {
				return jsonPath;
			}
			@Override
			public String getFileName() {
				return key + ".jpg";
			}
			@Override
			public String getMimeType() {
				return Mime.MIME_IMAGE_JPEG.getMimeType();
			}
		};
		mapPhoto.put(jsonPath, photoObject);

		String url = Network.getInstance().getDomainSSLService() + "/v1" + URL_ATTACH.replace("{id}", String.valueOf(toddlerEventInfo.getID()));

		Network.getInstance().jsonCommunityAppFormPost(
				BabyList.getInstance().getCommunityId(),
				url, null, null, jsonContent, mapPhoto, new Network.OnJsonResult() {
					@Override
					public void onJsonResult(long requestId, String jsonRet, int error) {
						if (error == 0) {
							JSONObject jsonRoot = Network.parseJSONObject(jsonRet);
							if (jsonRoot != null) {
								Attach attach = Attach.parse(jsonRoot);
								// The local photo is handed to copyTo only when the reply carries
								// a photo URL, which BabyUtility formats first.
								if (!TextUtils.isEmpty(attach._photo)) {
									photoObject.copyTo(BabyUtility.formatPhotoUrl(attach._photo));
								}
								AttachList.getInstance().updateAttachByEvent(toddlerEventInfo, attach);
							}
						}
						jsonResult.onJsonResult(requestId, jsonRet, error);
					}
				});
	}

	static public void deleteAttach(final ToddlerEvInfo toddlerEventInfo,
	                                final Network.OnJsonResult jsonResult) {
		String url = Network.getInstance().getDomainSSLService() + "/v1" + URL_ATTACH.replace("{id}", String.valueOf(toddlerEventInfo.getID()));

		Network.getInstance().jsonCommunityAppDelete(BabyList.getInstance().getCommunityId(), url, null, null, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, String jsonRet, int error) {

				if (error == 0) {
					// Only a successful delete drops the cache; the callback runs either way.
					AttachList.getInstance().removeAttachByEvent(toddlerEventInfo);
				}

				jsonResult.onJsonResult(requestId, jsonRet, error);
			}
		});
	}
}
