/*
 * A settings row that shows the size of the image loader's disk cache as its detail text; a tap
 * opens an OK/Cancel alert whose OK clears the memory and disk caches. The size is counted on a
 * separate thread that walks the cache folder, then posted to the main thread and applied through
 * the fragment's runOnResume. checkResetAlertListener attaches the listener again to an alert
 * restored under the same tag. stop interrupts the walk and makes a pending update do nothing.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoolibrary.R;

import java.io.File;

/**
 * The settings row of the photo cache: it shows how much the downloaded photos take, and a tap
 * asks whether to clear them.
 */
public class SItemPhotoCache extends ZListView.ZListSingleLineItem
{
	/**
	 * The tag is how the alert is found again to reattach its listener or to close it.
	 */
	private static final String TAG_ALERT = "alert_clear_photo_cache";

	private final ZFragment mFragment;
	/**
	 * Set by stop; the posted update checks it and does nothing once it is set.
	 */
	private volatile boolean mStopped;
	private Thread mCounting;

	private final ZDialogFragment.OnDialogButtonClickListener mClearListener = new ZDialogFragment.OnDialogButtonClickListener()
	{
		@Override
		public void doPositiveClick()
		{
			ImageLoader loader = ImageLoader.getInstance();
			// Clears only when the loader is set up, then counts again so the row shows the new
			// size.
			if (loader.isInited())
			{
				loader.clearMemoryCache();
				loader.clearDiskCache();
			}
			countCacheSize();
		}

		@Override
		public void doNegativeClick()
		{
		}
	};

	public SItemPhotoCache(ZFragment fragment)
	{
		super(R.string.setting_photo_cache);
		mFragment = fragment;
		// Counting starts when the row is built, so the size appears without a tap.
		countCacheSize();
	}

	@Override
	public void onClick()
	{
		ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.setting_photo_cache, R.string.setting_photo_cache_clear, mClearListener)
				.show(mFragment.getParentFragmentManager(), TAG_ALERT);
	}

	/** An alert restored with the screen gets the listener again. */
	public void checkResetAlertListener()
	{
		Fragment alert = mFragment.getParentFragmentManager().findFragmentByTag(TAG_ALERT);
		if (alert instanceof ZDialogFragment.ZAlertOkCancelFragment)
		{
			((ZDialogFragment.ZAlertOkCancelFragment) alert).setListener(mClearListener);
		}
	}

	public void closeAlert()
	{
		FragmentManager fm = mFragment.getParentFragmentManager();
		Fragment alert = fm.findFragmentByTag(TAG_ALERT);
		if (alert instanceof ZDialogFragment.ZAlertOkCancelFragment)
		{
			((ZDialogFragment.ZAlertOkCancelFragment) alert).dismissAllowingStateLoss();
		}
	}

	/** Stops counting; the screen is going away. */
	public void stop()
	{
		mStopped = true;
		if (mCounting != null)
		{
			mCounting.interrupt();
		}
	}

	void countCacheSize()
	{
		ImageLoader loader = ImageLoader.getInstance();
		// Without a set-up loader nothing is counted and the detail stays as it was.
		if (!loader.isInited())
		{
			return;
		}
		final File dir = loader.getDiskCache().getDirectory();
		mCounting = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The walk runs off the main thread, and its result is posted to the main looper
				// because views may change only there.
				final long size = sizeOf(dir);
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						// stop may have run while the walk was in progress.
						if (mStopped)
						{
							return;
						}
						mFragment.runOnResume(new BaseFragment.DoItOnResume()
						{
							@Override
							public void doIt()
							{
								// Shows a short form of the size, such as "12 MB".
								mDetail = Formatter.formatShortFileSize(mFragment.requireContext(), size);
								View row = getItemView();
								if (row != null)
								{
									refillView(row);
								}
							}
						});
					}
				});
			}
		}, "SItemPhotoCache");
		mCounting.start();
	}

	static long sizeOf(File file)
	{
		// After an interrupt from stop, every remaining file counts as 0, so the walk ends
		// quickly; the partial total is then dropped because mStopped is set.
		if (file == null || Thread.currentThread().isInterrupted())
		{
			return 0;
		}
		if (file.isFile())
		{
			return file.length();
		}
		long size = 0;
		// listFiles returns null for a folder it cannot list, which counts as 0.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				size += sizeOf(child);
			}
		}
		return size;
	}
}
