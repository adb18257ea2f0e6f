/*
 * Implemented by the screen. CropHelper.handleResult calls at most one outcome method per result,
 * and none when it goes on to start cropping.
 */
package com.velvivex.itofoolibrary.photocropper;

import android.net.Uri;

import com.velvivex.itofoolibrary.common.BaseFragment;

/** A screen that takes or picks photos through CropHelper and hears the outcome. */
public interface CropHandler
{
	/** A photo from the camera, or the cropped photo. */
	void onPhotoCropped(Uri uri);

	/** The photos picked from the gallery. */
	void onPhotoCropped(Uri[] uris);

	void onCropCancel();

	/**
	 * The message is "result " plus the result code, or "no image" for an empty pick.
	 */
	void onCropFailed(String message);

	CropParams getCropParams();

	BaseFragment getCropContext();
}
