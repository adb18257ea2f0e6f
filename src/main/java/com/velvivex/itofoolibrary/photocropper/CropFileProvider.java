/*
 * onCreate stores the application context in a static field, which newCaptureUri and captureFile
 * then read; both return null until the provider has been created. Files go in cacheDir/capture
 * and are named prefix + current milliseconds + suffix. captureFile maps a URI back to its file by
 * the URI's last path segment.
 */
package com.velvivex.itofoolibrary.photocropper;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares the files that the camera writes (photos and videos) through content URIs. It also keeps
 * the application context, which the capture helpers need and their callers do not pass.
 */
public class CropFileProvider extends FileProvider
{
	private static Context sContext;

	@Override
	public boolean onCreate()
	{
		sContext = getContext().getApplicationContext();
		return super.onCreate();
	}

	static Context context()
	{
		return sContext;
	}

	static String authority(Context context)
	{
		// Has to match the authority this provider is registered under, or getUriForFile throws.
		return context.getPackageName() + ".cropfileprovider";
	}

	/** A new file in the capture directory, as a content URI; null before the provider started. */
	public static Uri newCaptureUri(String prefix, String suffix)
	{
		Context context = sContext;
		if (context == null)
		{
			return null;
		}
		File dir = new File(context.getCacheDir(), "capture");
		// The result of mkdirs is ignored; it is false when the directory already exists.
		dir.mkdirs();
		File file = new File(dir, prefix + System.currentTimeMillis() + suffix);
		return getUriForFile(context, authority(context), file);
	}

	/** The file behind a URI this provider made, or null for any other URI. */
	static File captureFile(Uri uri)
	{
		Context context = sContext;
		// The authority check keeps URIs from other providers, such as gallery picks, from being
		// mapped to a cache file.
		if (context == null || uri == null || !authority(context).equals(uri.getAuthority()))
		{
			return null;
		}
		return new File(new File(context.getCacheDir(), "capture"), uri.getLastPathSegment());
	}
}
