/*
 * Works with photos shown through the shared Universal Image Loader. It sets the loader up once if
 * nothing else has, copies a photo out of the loader's disk cache into a file under the app cache,
 * and offers a uri to other apps through the system chooser. The copy step depends on the loader
 * having downloaded the photo with disk caching on, which the default options set here turn on.
 */
package com.velvivex.itofoolibrary.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtility
{
	/**
	 * The loader that shows the app's photos. Each downloaded photo stays in its disk cache, where
	 * getDiskCache().get(url) finds it again, e.g. to seed a signature with a shown photo. When
	 * nothing has set the shared loader up yet, its cache is the "photo" folder of the cache.
	 */
	public static synchronized ImageLoader getPhotoCacheImageLoader(Context context)
	{
		// Synchronized so two first calls cannot both configure the global loader; if it was
		// already set up elsewhere, that configuration is kept.
		ImageLoader loader = ImageLoader.getInstance();
		if(!loader.isInited()) {
			// The application context is used so the configuration keeps no activity alive.
			Context appContext = context.getApplicationContext();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
					.diskCache(new UnlimitedDiskCache(new File(appContext.getCacheDir(), "photo")))
					.defaultDisplayImageOptions(options)
					.build();
			loader.init(config);
		}
		return loader;
	}

	/**
	 * Copies the photo that the loader has cached for url into the "share" folder of the cache,
	 * named with the url's extension (jpg when it has none), so that other apps can be given it.
	 * Returns null when the photo is not cached or the copy fails.
	 */
	public static File copyCachePhoto(Context context, ImageLoader imageLoader, String url)
	{
		File cached = imageLoader.getDiskCache().get(url);
		if(cached == null || !cached.exists()) {
			return null;
		}
		String ext = StorageUtility.getFileExt(url);
		if(ext.length() == 0) {
			ext = "jpg";
		}
		File dir = new File(context.getCacheDir(), "share");
		if(!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		// The name is the cache file's own name plus the extension, so copying the same url again
		// overwrites the same file.
		File copy = new File(dir, cached.getName() + "." + ext);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(cached);
			out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} catch(IOException e) {
			e.printStackTrace();
			// A failed read or write removes the partial file, so no half-written copy is left
			// behind.
			copy.delete();
			return null;
		} finally {
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return copy;
	}

	/**
	 * Offers the image to the apps that can receive it, with read access to the uri.
	 */
	public static void shareImageUri(Context context, Uri uri, String mimeType)
	{
		if(uri == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, null);
		// Starting an activity from a context that is not an activity needs a new task.
		if(!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(chooser);
		} catch(ActivityNotFoundException e) {
			Log.w("ImageUtility", "No app to share " + uri);
		}
	}
}
