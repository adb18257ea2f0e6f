/*
 * Maps a picked media document uri to the media store's own content uri by splitting its document
 * id into a type and a numeric id.
 */
package com.velvivex.itofoolibrary.util;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreUtility
{
	private static final String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

	/**
	 * Turns a document picked from the media documents provider, e.g.
	 * content://com.android.providers.media.documents/document/video%3A12, into the media store's
	 * own uri for it (content://media/external/video/media/12), which can be queried for the
	 * file. Other uris, and null, come back unchanged.
	 */
	public static Uri converUri(Uri uri)
	{
		if(uri == null || !MEDIA_DOCUMENTS_AUTHORITY.equals(uri.getAuthority())) {
			return uri;
		}
		// getLastPathSegment decodes the segment, so "video%3A12" arrives as "video:12" and splits
		// into "video" and 12.
		String documentId = uri.getLastPathSegment();
		int colon = (documentId == null) ? -1 : documentId.indexOf(':');
		if(colon < 0) {
			return uri;
		}
		String type = documentId.substring(0, colon);
		long id;
		try {
			// A non-numeric id such as "image:abc" throws here and the uri comes back unchanged,
			// as it does for any type other than image, video or audio.
			id = Long.parseLong(documentId.substring(colon + 1));
		} catch(NumberFormatException e) {
			return uri;
		}
		Uri contentUri;
		if("image".equals(type)) {
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if("video".equals(type)) {
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else if("audio".equals(type)) {
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else {
			return uri;
		}
		return ContentUris.withAppendedId(contentUri, id);
	}
}
