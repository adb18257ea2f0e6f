/*
 * Extends the media selector so that, while no image is chosen, it can hold one file of any type
 * in place of images or a video. The file is given either as an uploaded url with a name or as a
 * local path. The file fields come first in getMediaStatus, which canAdd, onClickItem and
 * getTextItem all consult, so a held file hides the add button and shows as one text cell labelled
 * mFileName. A picked image or video clears the file first, and a picked non-media file is dropped
 * once images exist.
 */
package com.velvivex.itofoolibrary.common;

import java.io.File;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

/**
 * The media selector that also takes one file of any other type instead of images or a video.
 */
public class MultiFileSelector extends MultiMediaSelector
{
	private String mFileUrl;
	private String mFileLocal;
	private String mFileName;

	public static MultiFileSelector newInstance()
	{
		return new MultiFileSelector();
	}

	@Override
	public MediaStatus getMediaStatus()
	{
		// FILE is checked before the parent's status, so a held file is reported even if image or
		// video fields were set.
		if(!TextUtils.isEmpty(mFileUrl) || !TextUtils.isEmpty(mFileLocal))
			return MediaStatus.FILE;
		return super.getMediaStatus();
	}

	public void setFileUrls(String url, String name)
	{
		// clearAll drops images, video and any earlier file, so only one kind of media is held at
		// a time.
		clearAll();
		mFileUrl = url;
		mFileName = name;
		refreshViews();
	}

	public void setFileLocalPath(String path)
	{
		clearAll();
		mFileLocal = path;
		// The name defaults to the path's last segment; onPicked may replace it with the
		// provider's display name.
		mFileName = new File(path).getName();
		refreshViews();
	}

	public String getFileUrl()
	{
		return mFileUrl;
	}

	public String getFileLocal()
	{
		return mFileLocal;
	}

	public String getFileName()
	{
		return mFileName;
	}

	@Override
	protected void clearAll()
	{
		super.clearAll();
		mFileUrl = mFileLocal = mFileName = null;
	}

	@Override
	protected boolean canAdd()
	{
		// A held file fills the selector, so no add button shows.
		return getMediaStatus() != MediaStatus.FILE && super.canAdd();
	}

	@Override
	protected Intent createPickIntent()
	{
		Intent intent = super.createPickIntent();
		// The picker accepts any type only while no image is chosen; once images exist, the
		// parent's image-only intent stays.
		if(getImageCount() == 0)
		{
			intent.setType("*/*");
			intent.removeExtra(Intent.EXTRA_MIME_TYPES);
		}
		return intent;
	}

	@Override
	protected void onPicked(Context context, Uri uri, String path)
	{
		if(isVideo(context, uri, path) || isImage(context, uri, path))
		{
			// Picking an image or video replaces a held file.
			if(getMediaStatus() == MediaStatus.FILE)
				clearAll();
			super.onPicked(context, uri, path);
			return;
		}
		// A non-media file cannot join existing images, so it is ignored.
		if(getImageCount() > 0)
			return;
		setFileLocalPath(path);
		// setFileLocalPath has already redrawn with the path's name; the redraw in
		// onActivityResult shows the provider's name if one was found.
		String name = displayName(context, uri);
		if(name != null)
			mFileName = name;
	}

	/**
	 * Returns null when the query throws, the cursor is null or it has no row.
	 */
	static String displayName(Context context, Uri uri)
	{
		try(Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null))
		{
			if(cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		}
		catch(Exception e)
		{
			// a provider without names: the file's own name stays
		}
		return null;
	}

	@Override
	protected boolean onClickItem(int index)
	{
		// While editable, tapping the file cell removes the file whatever the index.
		if(mEditable && getMediaStatus() == MediaStatus.FILE)
		{
			clearAll();
			refreshViews();
			return true;
		}
		return super.onClickItem(index);
	}

	@Override
	protected String getTextItem()
	{
		return getMediaStatus() == MediaStatus.FILE ? mFileName : null;
	}
}
