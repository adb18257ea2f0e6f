/*
 * A media selector limited to one image, with its own add-button image. setImageUrl and
 * setImageLocalPath wrap one value in the parent's list setters, with null or empty meaning none,
 * and the getters return the first entry or null. The picker offers only images.
 */
package com.velvivex.itofoolibrary.common;

import java.util.ArrayList;

import android.content.Intent;

/**
 * Picks one image: the url of an uploaded one or the path of one picked on the device. Until one
 * is chosen, the add button shows the image given by setAddphotoId.
 */
public class SingleImageSelector extends MultiMediaSelector
{
	public SingleImageSelector()
	{
		// With a maximum of 1, canAdd hides the add button once an image is held.
		mMaxNumberOfImage = 1;
	}

	public void setAddphotoId(int drawableId)
	{
		mAddPhotoId = drawableId;
		refreshViews();
	}

	public void setImageUrl(String url)
	{
		ArrayList<String> urls = new ArrayList<String>();
		if(url != null && !url.isEmpty())
			urls.add(url);
		setImageUrls(urls);
	}

	public String getImageUrl()
	{
		return mImageUrls.isEmpty() ? null : mImageUrls.get(0);
	}

	/** A picked image replaces an uploaded one. */
	public void setImageLocalPath(String path)
	{
		// Urls are cleared first because setImageLocalPaths replaces only the local list, so only
		// one image stays in total.
		mImageUrls.clear();
		ArrayList<String> paths = new ArrayList<String>();
		if(path != null && !path.isEmpty())
			paths.add(path);
		setImageLocalPaths(paths);
	}

	public String getImageLocalPath()
	{
		return mImageLocalPaths.isEmpty() ? null : mImageLocalPaths.get(0);
	}

	@Override
	protected Intent createPickIntent()
	{
		Intent intent = super.createPickIntent();
		intent.removeExtra(Intent.EXTRA_MIME_TYPES);
		return intent;
	}
}
