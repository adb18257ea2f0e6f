/*
 * An ImageView that loads its picture through the library's photo-cache ImageLoader and can clip
 * its drawing to an outline. setImageURL starts a load with loading and failure images and caching
 * in memory and on disk. It passes the loader's callbacks to an optional listener and sets
 * mLoadingCompleted when the image arrives. onDraw asks getClipPath for an outline at the current
 * size, a circle when round and none otherwise; subclasses override it for other shapes.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.io.File;

/** An image view that loads its picture from a URL (http, file or drawable) through the image loader. */
public class WebImageView extends ImageView
{
	public interface IWebImageLoadingListener
	{
		void onLoadingStarted();

		void onLoadingProgressListener(int current, int total);

		void onLoadingFailed(FailReason failReason);

		void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

		void onLoadingCancelled();
	}

	/**
	 * Reset by each setImageURL and set only on success, so it tells whether the latest url has
	 * loaded.
	 */
	private boolean mLoadingCompleted;
	private boolean mRound;
	private IWebImageLoadingListener mLoadingListener;
	/**
	 * Reused on every draw instead of being allocated each time.
	 */
	private final Path mClipPath = new Path();

	public WebImageView(Context context)
	{
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/** The shared loader, set up on first use with the photos' own disk cache folder. */
	public ImageLoader getImageLoader()
	{
		return ImageUtility.getPhotoCacheImageLoader(getContext());
	}

	/** The file the loader keeps for the URL, or null when it has none. */
	public File getCacheFile(String url)
	{
		File file = DiskCacheUtils.findInCache(url, getImageLoader().getDiskCache());
		// The loader may name a file that has since been deleted, so its existence is checked.
		return file != null && file.exists() ? file : null;
	}

	public boolean isLoadingCompleted()
	{
		return mLoadingCompleted;
	}

	public void setImageLoadingListener(IWebImageLoadingListener listener)
	{
		mLoadingListener = listener;
	}

	/** Draws the picture clipped to a circle. */
	public void setRound(boolean round)
	{
		mRound = round;
		// Redraws so the clip is applied or removed.
		invalidate();
	}

	public boolean isRound()
	{
		return mRound;
	}

	/**
	 * Shows defaultResId while the URL loads (and for an empty URL), failResId when it fails.
	 */
	public void setImageURL(String url, int defaultResId, int failResId)
	{
		// Cleared first so an earlier success is not reported for the new url.
		mLoadingCompleted = false;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(failResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// Each callback checks for a listener because none may be set; all but onLoadingComplete
		// drop the loader's uri and view arguments.
		getImageLoader().displayImage(url, this, options, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				if (mLoadingListener != null)
				{
					mLoadingListener.onLoadingStarted();
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				if (mLoadingListener != null)
				{
					mLoadingListener.onLoadingFailed(failReason);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				mLoadingCompleted = true;
				if (mLoadingListener != null)
				{
					mLoadingListener.onLoadingComplete(imageUri, view, loadedImage);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				if (mLoadingListener != null)
				{
					mLoadingListener.onLoadingCancelled();
				}
			}
		}, new ImageLoadingProgressListener()
		{
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total)
			{
				if (mLoadingListener != null)
				{
					mLoadingListener.onLoadingProgressListener(current, total);
				}
			}
		});
	}

	/** The clip outline for the current size; null draws the picture unclipped. */
	protected Path getClipPath(int width, int height)
	{
		if (!mRound)
		{
			return null;
		}
		mClipPath.reset();
		// Centred circle whose diameter is the smaller side: 200 by 100 gives radius 50 at (100,
		// 50).
		mClipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		return mClipPath;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Path clip = getClipPath(getWidth(), getHeight());
		if (clip == null)
		{
			// With no clip, the save and restore steps are skipped.
			super.onDraw(canvas);
			return;
		}
		// The canvas state is saved so the clip ends with this view's drawing and does not reach
		// later drawing.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
