/*
 * Turns a file of the app into a content URI through a FileProvider, and uses the app's own
 * authority when none is given.
 */
package com.velvivex.itofoo.fileprovider;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content URIs for the app's own files (camera output, cached photos), which other apps may read.
 */
public class FileProviderUtility
{
	/**
	 * The content URI of the file through the file provider of that authority; null gives the
	 * app's provider ("<package>.fileprovider").
	 */
	public static Uri fixUri(Context context, File file, String authority)
	{
		// The default authority has to match the provider the app declares, or getUriForFile
		// throws.
		if(authority == null)
			authority = context.getPackageName() + ".fileprovider";
		return FileProvider.getUriForFile(context, authority, file);
	}
}
