/*
 * A plain mutable settings object shared by the screen and CropHelper. CropHelper writes uri while
 * a capture or crop is in flight.
 */
package com.velvivex.itofoolibrary.photocropper;

import android.net.Uri;

/** How a photo is taken or picked: the capture target, cropping, and how many may be picked. */
public class CropParams
{
	/** The file the camera writes to (and the crop result); made by CropHelper when null. */
	public Uri uri;
	/** Crop a single photo to a square before handing it on. */
	public boolean crop = false;
	/**
	 * Together with multipleLimited above 1, lets the system picker return several photos.
	 */
	public boolean allowMultiple = false;
	/**
	 * An upper bound for the system picker; the older picker only checks whether it is above 1.
	 */
	public int multipleLimited = 1;
	/** The photo came from the library's own picker (before SDK 33) rather than the system photo picker. */
	public boolean isMatisse = false;
	public int outputX = 300;
	public int outputY = 300;
}
