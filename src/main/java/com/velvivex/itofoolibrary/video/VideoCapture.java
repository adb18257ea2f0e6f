/*
 * Builds the intents for recording into a provider file and for picking a video. It then turns a
 * returned URI into what the app needs: a file path, a video check by extension and a duration.
 * getPath tries three sources in order: the file URI itself, the media store's data column through
 * queryDataColumn, and a copy made by copyToCache. Callers get a path or null.
 */
package com.velvivex.itofoolibrary.video;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.velvivex.itofoolibrary.photocropper.CropFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Recording and choosing videos, and what the app needs to know of a chosen one. */
public class VideoCapture
{
	/** A new file for the camera to record into. */
	public static Uri getOutputMediaFile()
	{
		return CropFileProvider.newCaptureUri("video_", ".mp4");
	}

	public static Intent buildCaptureVideoIntent(Uri output)
	{
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (output != null)
		{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			// The clip data carries the URI so that the read and write grants below reach the
			// camera app along with EXTRA_OUTPUT.
			intent.setClipData(ClipData.newRawUri(null, output));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return intent;
	}

	public static Intent buildSelectVideoIntent()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * A file path for the video: the file itself for file URIs, the media store's path where it
	 * gives one, otherwise a copy in the cache. Null when the video cannot be read.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
		{
			return uri.getPath();
		}
		String path = queryDataColumn(context, uri);
		// The data column may name a file this app cannot read, so it is used only when it is
		// readable; otherwise the content is copied.
		if (path != null && new File(path).canRead())
		{
			return path;
		}
		return copyToCache(context, uri);
	}

	@SuppressWarnings("deprecation")
	static String queryDataColumn(Context context, Uri uri)
	{
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst())
			{
				// Column 0 is DATA, the only column asked for.
				return cursor.getString(0);
			}
		}
		catch (Exception e)
		{
			// Providers without a data column answer with an error.
		}
		return null;
	}

	static String copyToCache(Context context, Uri uri)
	{
		String type = context.getContentResolver().getType(uri);
		// The extension comes from the provider's MIME type, so video/webm gives webm. Without a
		// known type the copy ends in .mp4.
		String ext = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
		File dir = new File(context.getCacheDir(), "capture");
		dir.mkdirs();
		// Named by the current time in milliseconds so that successive copies get separate files.
		File file = new File(dir, "select_" + System.currentTimeMillis() + "." + (ext != null ? ext : "mp4"));
		try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file))
		{
			if (in == null)
			{
				// A provider that gives no stream yields null.
				return null;
			}
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			return file.getAbsolutePath();
		}
		catch (Exception e)
		{
			// A failed copy removes the partial file before null is returned.
			file.delete();
			return null;
		}
	}

	/** True when the file name's extension is a video type, such as "a.mp4". */
	public static boolean isVideoFile(String path)
	{
		// Only the part after the last dot is looked up, in lower case, so "A.MP4" counts as
		// video. A name without a dot is not a video.
		int dot = path.lastIndexOf('.');
		if (dot < 0)
		{
			return false;
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
		return type != null && type.startsWith("video/");
	}

	/** The length in whole seconds, rounded up; 0 when it cannot be read. */
	public static int getVideoDuration(Context context, Uri uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(context, uri);
			String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Adding 999 before dividing rounds up: 1001 ms gives 2 s and 1000 ms gives 1 s.
			return ms == null ? 0 : (int) ((Long.parseLong(ms) + 999) / 1000);
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			try
			{
				// The retriever is released on every path, including failures.
				retriever.release();
			}
			catch (Exception e)
			{
				// nothing to release
			}
		}
	}
}
