/*
 * Keeps one logo file in the app's files directory and remembers, in shared preferences, the URL
 * it came from. downSplashlogo compares the URL with the kept one and downloads on a pool thread
 * only when they differ or the file is gone. getSplashlogoFile is what SplashFragment reads.
 */
package com.velvivex.itofoolibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velvivex.itofoolibrary.common.MyAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Keeps the unit's own splash logo: downloads it once per URL, and the splash shows it. */
public class SplashlogoHelper
{
	private static final String TAG = "SplashlogoHelper";
	private static final String PREFS = "splashlogo";
	private static final String KEY_URL = "url";
	private static final String FILE_NAME = "splashlogo.img";

	private static SplashlogoHelper sInstance;

	public static synchronized SplashlogoHelper getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new SplashlogoHelper();
		}
		return sInstance;
	}

	static Context context()
	{
		// May be null before the application exists; downSplashlogo then does nothing.
		return BaseApplication.sharedApplication();
	}

	/** The downloaded logo, or null when there is none. */
	public File getSplashlogoFile(Context context)
	{
		File file = new File(context.getFilesDir(), FILE_NAME);
		return file.exists() ? file : null;
	}

	/** Downloads the logo at url unless it is the one already kept; an empty url removes the kept one. */
	public void downSplashlogo(final String url)
	{
		final Context context = context();
		if (context == null)
		{
			return;
		}
		final String kept = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null);
		if (TextUtils.isEmpty(url))
		{
			// An empty or null URL removes both the file and the remembered URL, so the splash
			// falls back to the launch image.
			new File(context.getFilesDir(), FILE_NAME).delete();
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_URL).apply();
			return;
		}
		// Same URL and the file still present: there is nothing to download.
		if (url.equals(kept) && getSplashlogoFile(context) != null)
		{
			return;
		}
		MyAsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The download is written to a separate part file first, so an interrupted
				// download never replaces the shown logo.
				File tmp = new File(context.getFilesDir(), FILE_NAME + ".part");
				try
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp))
					{
						byte[] buf = new byte[8192];
						int n;
						// Copies until read returns -1 at the end of the stream.
						while ((n = in.read(buf)) > 0)
						{
							out.write(buf, 0, n);
						}
					}
					finally
					{
						conn.disconnect();
					}
					// The URL is stored only after the rename succeeds, so a failed download is
					// tried again on the next call with the same URL.
					if (tmp.renameTo(new File(context.getFilesDir(), FILE_NAME)))
					{
						context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_URL, url).apply();
					}
				}
				catch (Exception e)
				{
					Log.w(TAG, "downSplashlogo " + url + ": " + e);
					// Any failure drops the part file and keeps the old logo and URL.
					tmp.delete();
				}
			}
		});
	}
}
