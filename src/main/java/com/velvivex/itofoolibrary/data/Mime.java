/*
 * Maps message content types to constants and answers case-insensitive checks on raw type strings.
 */
package com.velvivex.itofoolibrary.data;

/**
 * The content types of messages and attachments.
 */
public enum Mime
{
	MIME_PLAN_TEXT("text/plain"),
	MIME_TXT("text/plain"),
	MIME_IMAGE("image/*"),
	MIME_IMAGE_JPEG("image/jpeg"),
	MIME_IMAGE_PNG("image/png"),
	/** An image message that points at an image already uploaded for another message. */
	MIME_DUPLICATE_IMAGE("image/duplicate"),
	MIME_VIDEO("video/*"),
	MIME_VIDEO_MP4("video/mp4");
	
	private final String mMimeType;
	
	Mime(String mimeType)
	{
		mMimeType = mimeType;
	}
	
	public String getMimeType()
	{
		return mMimeType;
	}
	
	/**
	 * The first constant with that content type, or null.
	 */
	public static Mime getMimeByType(String mimeType)
	{
		if(null == mimeType)
			return null;
		// Scans in declaration order, so "text/plain" always yields MIME_PLAN_TEXT and never
		// MIME_TXT; matching ignores case.
		for(Mime mime : values())
		{
			if(mime.mMimeType.equalsIgnoreCase(mimeType))
				return mime;
		}
		return null;
	}
	
	public static boolean isMimeImage(String mimeType)
	{
		// Only the prefix counts, so both "IMAGE/PNG" and "image/duplicate" are images.
		return null != mimeType && mimeType.toLowerCase().startsWith("image/");
	}
	
	public static boolean isMimeVideo(String mimeType)
	{
		return null != mimeType && mimeType.toLowerCase().startsWith("video/");
	}
	
	public static boolean isMimePlainText(String mimeType)
	{
		// A null type gives false, as equalsIgnoreCase does for null.
		return MIME_PLAN_TEXT.mMimeType.equalsIgnoreCase(mimeType);
	}
}
