/*
 * downLoadFileWithTypeUrl takes the current delegate, starts a download, and copies the finished
 * file to cache/export under a name built from the baby id and the dates. finish posts to the main
 * thread, hides the export progress while the screen is still attached, and then calls the
 * delegate with the file or the error code. The open and send delegates turn the file into a
 * content URI and start another app, reporting ERROR_NO_APP when none can take it.
 */
package com.velvivex.itofoolibrary.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.DownloadFile;
import com.velvivex.itofoolibrary.network.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Exports a file the server makes (a report as PDF): it downloads it, names it after the child and
 * the dates, and hands it to the delegate set last, which opens it in a viewer or sends it to
 * another app. Failures reach the delegate's onExportFileFailed with a code: a Network error
 * code, ERROR_FILE (the file could not be kept) or ERROR_NO_APP (no app takes it).
 */
public abstract class ExportHelper
{
	public static final int TYPE_PDF = 1;

	public static final int ERROR_FILE = -21;
	public static final int ERROR_NO_APP = -22;

	/** The progress the caller shows while the file is made; hidden when the export ends. */
	public static final String TAG_EXPORT_PROGRESS = "export_dialog";

	protected ZFragment mFragment;
	private final int mBabyId;
	private ExportFileDelegate mDelegate;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ExportHelper(ZFragment fragment, int babyId, boolean addBottomLine)
	{
		mFragment = fragment;
		mBabyId = babyId;
	}

	/** The delegate that gets the next exported file (open or send). */
	public void setOnExportDelegate(ExportFileDelegate delegate)
	{
		mDelegate = delegate;
	}

	/** True once the screen is gone: a result that comes later is dropped. */
	public boolean isDestroyed()
	{
		return mFragment == null || !mFragment.isAdded() || mFragment.getActivity() == null;
	}

	public void showAlert(int msgId)
	{
		ZDialogFragment.showAlert(mFragment, msgId, "export_alert");
	}

	/**
	 * Downloads the file of the given type (TYPE_PDF) from url; dates holds the first and last day
	 * it covers (the last may be null). The file is named "&lt;babyId&gt;_&lt;yyyyMMdd&gt;[-&lt;yyyyMMdd&gt;].pdf".
	 */
	public void downLoadFileWithTypeUrl(String url, int type, GregorianCalendar[] dates)
	{
		// The delegate is captured now, so a later setOnExportDelegate does not redirect a
		// download that is already running.
		final ExportFileDelegate delegate = mDelegate;
		if (type != TYPE_PDF)
		{
			// Any type other than TYPE_PDF fails at once with ERROR_FILE and starts no download.
			finish(delegate, null, ERROR_FILE);
			return;
		}
		final String name = fileName(dates) + ".pdf";
		// requireContext throws when the fragment is not attached, so this must be called while
		// the screen is shown.
		final File dir = new File(mFragment.requireContext().getCacheDir(), "export");
		DownloadFile.startDownload(url, false, new DownloadFile.IDownloadFileHandler()
		{
			@Override
			public void downloadFile(long totalSize, long writtenSize)
			{
			}

			@Override
			public void downloadFinished(String filePath, String fileName)
			{
				File exported = keep(new File(filePath), dir, name);
				finish(delegate, exported, ERROR_FILE);
			}

			@Override
			public void downloadFileError(DownloadFile.DownloadError error)
			{
				int code;
				switch (error)
				{
				// Maps the download failure to Network codes: no connection, a bad server reply,
				// and any other error as a connection error.
				case NOT_CONNECTED:
					code = Network.ERROR_NOT_CONNECTED;
					break;
				case SERVER_ERROR:
					code = Network.ERROR_BAD_REPLY;
					break;
				default:
					code = Network.ERROR_CONNECTION;
					break;
				}
				finish(delegate, null, code);
			}
		});
	}

	private String fileName(GregorianCalendar[] dates)
	{
		// Locale.US keeps the digits ASCII whatever the device language, and the zone of the first
		// date is used for both dates.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		StringBuilder sb = new StringBuilder(String.valueOf(mBabyId));
		// Example: babyId 12 with no dates gives "12"; with one date it gives "12_" and that day
		// as yyyyMMdd; with two dates it gives "12_", the first day, "-" and the last day.
		if (dates != null && dates.length > 0 && dates[0] != null)
		{
			format.setTimeZone(dates[0].getTimeZone());
			sb.append('_').append(format.format(dates[0].getTime()));
			if (dates.length > 1 && dates[1] != null)
				sb.append('-').append(format.format(dates[1].getTime()));
		}
		return sb.toString();
	}

	/** A copy under cache/export with the given name, or null when it cannot be written. */
	private File keep(File downloaded, File dir, String name)
	{
		dir.mkdirs();
		File file = new File(dir, name);
		// An existing file of the same name is overwritten, so repeating an export for the same
		// dates replaces the earlier copy.
		try (InputStream in = new FileInputStream(downloaded); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return file;
		}
		catch (IOException e)
		{
			// Any read or write error, including a directory that mkdirs could not make, ends here
			// and yields null, which finish reports as ERROR_FILE.
			return null;
		}
	}

	private void finish(final ExportFileDelegate delegate, final File file, final int errorCode)
	{
		// Posting to the main looper makes the dialog and delegate calls run on the main thread,
		// whichever thread the download callback used.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// On a destroyed screen the progress is not hidden, but the delegate is still
				// called; its own handlers check isDestroyed.
				if (!isDestroyed())
					ZDialogFragment.ZProgressDialogFragment.hideProgress(mFragment.getParentFragmentManager(), TAG_EXPORT_PROGRESS);
				if (delegate == null)
					return;
				if (file == null)
					delegate.onExportFileFailed(errorCode);
				else
					delegate.onExportFile(file);
			}
		});
	}

	/** Gets the exported file, or the code of the failure. */
	public abstract class ExportFileDelegate
	{
		public abstract void onExportFile(File file);

		public abstract void onExportFileFailed(int result);

		Intent start(Intent intent)
		{
			if (isDestroyed())
				return null;
			try
			{
				mFragment.startActivity(intent);
				return intent;
			}
			catch (ActivityNotFoundException e)
			{
				onExportFileFailed(ERROR_NO_APP);
				return null;
			}
		}

		Uri uriOf(File file)
		{
			return FileProviderUtility.fixUri(mFragment.requireContext(), file, null);
		}
	}

	/** Opens the exported file in a viewer. */
	public abstract class ExportOpenFileDelegate extends ExportFileDelegate
	{
		@Override
		public void onExportFile(File file)
		{
			if (isDestroyed())
				return;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uriOf(file), "application/pdf");
			// The read grant lets the viewer open the content URI without access to this app's
			// cache.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			start(intent);
		}
	}

	/** Sends the exported file to an app the user picks. */
	public abstract class ExportSendFileDelegate extends ExportFileDelegate
	{
		@Override
		public void onExportFile(File file)
		{
			if (isDestroyed())
				return;
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("application/pdf");
			send.putExtra(Intent.EXTRA_STREAM, uriOf(file));
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The chooser is titled with the file name, and the read grant is set on the send
			// intent that carries the stream.
			start(Intent.createChooser(send, file.getName()));
		}
	}
}
