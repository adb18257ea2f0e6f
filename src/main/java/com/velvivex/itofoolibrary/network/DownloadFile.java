/*
 * Each call starts a daemon thread that runs download. The cache file is named by the SHA-1 hex of
 * the url, so each url has one file. Bytes go first to a ".part" file that is renamed only after
 * the whole body is read, so a file under the cached name is always a completed download. A normal
 * run ends in downloadFinished or downloadFileError, after any number of progress calls.
 */
package com.velvivex.itofoolibrary.network;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a url (with the current session) into the app's cache on a thread of its own. The
 * handler is called on that thread: progress, then the finished file or the error.
 */
public class DownloadFile
{
	public enum DownloadError
	{
		/** The device has no network. */
		NOT_CONNECTED,
		/** The server answered with an error status. */
		SERVER_ERROR,
		/** The connection failed or the file could not be written. */
		IO_ERROR
	}

	public interface IDownloadFileHandler
	{
		void downloadFile(long totalSize, long writtenSize);
		void downloadFinished(String filePath, String fileName);
		void downloadFileError(DownloadError error);
	}

	/**
	 * With useCache, a file already downloaded from url is handed over without downloading it
	 * again; otherwise the url is always fetched.
	 */
	public static void startDownload(final String url, final boolean useCache, final IDownloadFileHandler handler)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				download(url, useCache, handler);
			}
		}, "DownloadFile");
		// A daemon thread, so a running download does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static void download(String url, boolean useCache, IDownloadFileHandler handler)
	{
		// The name shown to the handler, e.g. ".../files/report.pdf?x=1" gives "report.pdf". The
		// file on disk is named by the hash instead.
		String fileName = Uri.parse(url).getLastPathSegment();
		if (TextUtils.isEmpty(fileName))
		{
			fileName = "download";
		}
		File dir = new File(Network.cacheDir(), "download");
		File file = new File(dir, hash(url));
		// With useCache, an existing file for this url is handed over however old it is, and the
		// network is not checked.
		if (useCache && file.isFile())
		{
			handler.downloadFinished(file.getAbsolutePath(), fileName);
			return;
		}
		if (!Network.isNetworkConnected())
		{
			handler.downloadFileError(DownloadError.NOT_CONNECTED);
			return;
		}
		HttpURLConnection conn = null;
		try
		{
			conn = Network.getInstance().openDownload(url);
			// Any status of 300 or more, redirects included, is reported as a server error.
			if (conn.getResponseCode() >= 300)
			{
				handler.downloadFileError(DownloadError.SERVER_ERROR);
				return;
			}
			// -1 when the server sends no length. It is passed on to the handler unchanged as the
			// total.
			long total = conn.getContentLengthLong();
			dir.mkdirs();
			// Written beside the final file, so a broken download never sits under the cached
			// name.
			File part = new File(dir, file.getName() + ".part");
			long written = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					written += n;
					// Called after every buffer of up to 8192 bytes, on the download thread.
					handler.downloadFile(total, written);
				}
			}
			// A failed rename is thrown so that the catch below reports it as IO_ERROR.
			if (!part.renameTo(file))
			{
				throw new IOException("cannot keep " + file);
			}
			handler.downloadFinished(file.getAbsolutePath(), fileName);
		}
		catch (IOException e)
		{
			Log.w(Network.TAG, "download " + url, e);
			handler.downloadFileError(DownloadError.IO_ERROR);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	private static String hash(String url)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			// Each of the 20 digest bytes becomes two hex digits, 40 characters in all. A negative
			// byte such as -1 formats as "ff".
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8")))
			{
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException | IOException e)
		{
			// Falls back to the url's hashCode, which may be negative, e.g. "-12345".
			return String.valueOf(url.hashCode());
		}
	}
}
