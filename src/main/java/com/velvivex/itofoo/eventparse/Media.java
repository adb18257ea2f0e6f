/*
 * Helpers for event attachments. They resolve a media object's content type to a Mime constant,
 * with a generic image or video fallback, and they load a media path into an image view, adding
 * the server domain to relative paths.
 */
package com.velvivex.itofoo.eventparse;

import android.text.TextUtils;

import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

/**
 * A media object of an event (an attachment: {"mime" or "type", "src", "thumb", "duration"}).
 */
public class Media
{
	/**
	 * The content type of the media object; an image or video type without a constant of its own
	 * gives MIME_IMAGE or MIME_VIDEO; null when there is none.
	 */
	public static Mime getMimeTypeByMediaObject(JSONObject media)
	{
		if(media == null)
			return null;
		// "mime" wins over "type"; when neither key is present, type is null.
		String type = media.optString("mime", media.optString("type", null));
		Mime mime = Mime.getMimeByType(type);
		// An exact Mime constant is tried first; only when none matches is the type classed as a
		// generic image or video.
		if(mime == null && Mime.isMimeImage(type))
			mime = Mime.MIME_IMAGE;
		else if(mime == null && Mime.isMimeVideo(type))
			mime = Mime.MIME_VIDEO;
		return mime;
	}

	public static boolean isMimeImage(Mime mime)
	{
		return mime != null && Mime.isMimeImage(mime.getMimeType());
	}

	public static boolean isMimeVideo(Mime mime)
	{
		return mime != null && Mime.isMimeVideo(mime.getMimeType());
	}

	/**
	 * Shows the media at the path: a full URL as it is, a server path under the server's domain.
	 */
	public static void displayToWebImageView(String path, RoundCornerImageView view)
	{
		if(view == null)
			return;
		String url = path;
		// For example, "/a/b.jpg" and "a/b.jpg" both become the domain followed by "/a/b.jpg". A
		// path containing "://" is used unchanged, and an empty or null path is passed through as
		// is.
		if(!TextUtils.isEmpty(path) && !path.contains("://"))
			url = Network.getInstance().getDomainSSL() + (path.startsWith("/") ? "" : "/") + path;
		view.setImageURL(url, 0, 0);
	}
}
