/*
 * A fragment that holds either a list of images or one video with its thumbnail and duration, and
 * draws them as a row of square cells followed by an add button. Images are uploaded urls followed
 * by local paths, up to mMaxNumberOfImage in all. Every setter and removal changes the state and
 * then calls refreshViews, which rebuilds the row from getDisplayUrls and getTextItem and does
 * nothing while there is no view. The add button starts the system picker built by
 * createPickIntent, and onActivityResult turns each returned uri into a path and passes it to
 * onPicked. Subclasses override canAdd, clearAll, onClickItem, getTextItem and the picker methods
 * to change what can be held.
 */
package com.velvivex.itofoolibrary.common;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.video.VideoCapture;

/**
 * Picks the media of an event: up to a number of images, or one video with its thumbnail. Media
 * already uploaded are urls, media picked on the device are local paths. While editable, the
 * add button opens the system picker and tapping a medium removes it.
 */
public class MultiMediaSelector extends BaseFragment
{
	public enum MediaStatus
	{
		/**
		 * getMediaStatus here yields only NONE, PHOTO or VIDEO; FILE comes from subclasses.
		 */
		NONE, PHOTO, VIDEO, FILE
	}

	/**
	 * Matched in onActivityResult so that only this picker's result is handled.
	 */
	static final int REQUEST_PICK = 0x4d53;

	/**
	 * The shown order is urls first, then local paths; onClickItem and getDisplayUrls rely on this
	 * combined index.
	 */
	protected final ArrayList<String> mImageUrls = new ArrayList<String>();
	protected final ArrayList<String> mImageLocalPaths = new ArrayList<String>();
	protected String mVideoUrl;
	protected String mVideoThumbnailUrl;
	protected String mVideoLocal;
	protected String mVideoThumbnailLocal;
	protected int mVideoDuration;
	/**
	 * Counts urls and local paths together, compared against getImageCount.
	 */
	protected int mMaxNumberOfImage = 9;
	protected boolean mEditable = true;
	protected int mAddPhotoId = R.drawable.btn_addphoto;
	/**
	 * Null outside the view's lifetime, which makes refreshViews skip drawing.
	 */
	private LinearLayout mItemsLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.media_selector_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mItemsLayout = (LinearLayout)view.findViewById(R.id.media_items_home);
		// Draws any media that were set before the view existed.
		refreshViews();
	}

	@Override
	public void onDestroyView()
	{
		// Cleared so that later setter calls don't touch a destroyed view.
		mItemsLayout = null;
		super.onDestroyView();
	}

	public MediaStatus getMediaStatus()
	{
		// Video is checked first, so a held video reports VIDEO even if the image lists are not
		// empty.
		if(!TextUtils.isEmpty(mVideoUrl) || !TextUtils.isEmpty(mVideoLocal))
			return MediaStatus.VIDEO;
		if(!mImageUrls.isEmpty() || !mImageLocalPaths.isEmpty())
			return MediaStatus.PHOTO;
		return MediaStatus.NONE;
	}

	public void setEditable(boolean editable)
	{
		mEditable = editable;
		refreshViews();
	}

	public void setMaxNumberOfImage(int max)
	{
		mMaxNumberOfImage = max;
		refreshViews();
	}

	public void setImageUrls(ArrayList<String> urls)
	{
		// Setting images drops any video, but urls and local paths are replaced separately, so
		// setting one list keeps the other.
		clearVideo();
		mImageUrls.clear();
		mImageUrls.addAll(urls);
		refreshViews();
	}

	public void setImageLocalPaths(ArrayList<String> paths)
	{
		clearVideo();
		mImageLocalPaths.clear();
		mImageLocalPaths.addAll(paths);
		refreshViews();
	}

	public void setVideoUrls(String videoUrl, String thumbnailUrl, int duration)
	{
		// A video replaces everything, images included.
		clearAll();
		mVideoUrl = videoUrl;
		mVideoThumbnailUrl = thumbnailUrl;
		mVideoDuration = duration;
		refreshViews();
	}

	public void setVideoLocalPath(String videoPath, String thumbnailPath, int duration)
	{
		clearAll();
		mVideoLocal = videoPath;
		mVideoThumbnailLocal = thumbnailPath;
		mVideoDuration = duration;
		refreshViews();
	}

	public ArrayList<String> getImageUrls()
	{
		// Returns a copy, so callers cannot change the held list.
		return new ArrayList<String>(mImageUrls);
	}

	public ArrayList<String> getImageLocalPaths()
	{
		return new ArrayList<String>(mImageLocalPaths);
	}

	public String getVideoUrl()
	{
		return mVideoUrl;
	}

	public String getVideoThumbnailUrl()
	{
		return mVideoThumbnailUrl;
	}

	public String getVideoLocal()
	{
		return mVideoLocal;
	}

	public String getVideoThumbnailLocal()
	{
		return mVideoThumbnailLocal;
	}

	public int getVideoDuration()
	{
		return mVideoDuration;
	}

	private void clearVideo()
	{
		// Only the video fields are cleared; images and subclass fields stay.
		mVideoUrl = mVideoThumbnailUrl = mVideoLocal = mVideoThumbnailLocal = null;
		mVideoDuration = 0;
	}

	/** Forgets every medium. */
	protected void clearAll()
	{
		clearVideo();
		mImageUrls.clear();
		mImageLocalPaths.clear();
	}

	protected int getImageCount()
	{
		return mImageUrls.size() + mImageLocalPaths.size();
	}

	/** Whether the add button shows: editable, and room for another image (a video fills it). */
	protected boolean canAdd()
	{
		// Example: with a maximum of 9 and 9 images held, 9 < 9 fails and the button disappears.
		return mEditable && getMediaStatus() != MediaStatus.VIDEO && getImageCount() < mMaxNumberOfImage;
	}

	/** What the picker offers: images and videos; only images once an image is chosen. */
	protected Intent createPickIntent()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// Videos are offered only before any image is chosen, since images and a video are never
		// held together.
		if(getImageCount() == 0)
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
		// Multiple selection is allowed only when at least two more images fit; a maximum of 9
		// with 8 held leaves 1, so only a single pick is allowed.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMaxNumberOfImage - getImageCount() > 1);
		return intent;
	}

	@SuppressWarnings("deprecation")
	void onClickAdd()
	{
		startActivityForResult(createPickIntent(), REQUEST_PICK);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and missing data are ignored.
		if(requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null)
			return;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		ClipData clip = data.getClipData();
		// A multiple selection arrives as ClipData; a single pick may come only through getData,
		// which is used when the clip gave nothing.
		for(int i = 0; clip != null && i < clip.getItemCount(); i++)
			uris.add(clip.getItemAt(i).getUri());
		if(uris.isEmpty() && data.getData() != null)
			uris.add(data.getData());
		Context context = requireContext();
		for(Uri uri : uris)
		{
			// Uris that cannot be resolved to a file path are skipped.
			String path = VideoCapture.getPath(context, uri);
			if(path != null)
				onPicked(context, uri, path);
		}
		// onPicked changes the lists without redrawing, so the row is redrawn once after all
		// picks.
		refreshViews();
	}

	/** Takes one picked medium: a video replaces everything, an image is added while there is room. */
	protected void onPicked(Context context, Uri uri, String path)
	{
		if(isVideo(context, uri, path))
		{
			// The thumbnail path is null when no frame could be written.
			setVideoLocalPath(path, createVideoThumbnail(context, path), VideoCapture.getVideoDuration(context, uri));
		}
		else if(isImage(context, uri, path))
		{
			// An image drops a held video; once the limit is reached, further images from the same
			// pick are ignored.
			clearVideo();
			if(getImageCount() < mMaxNumberOfImage)
				mImageLocalPaths.add(path);
		}
	}

	static String typeOf(Context context, Uri uri)
	{
		String type = context.getContentResolver().getType(uri);
		// An unknown type becomes "" so the prefix checks need no null test.
		return type != null ? type : "";
	}

	static boolean isVideo(Context context, Uri uri, String path)
	{
		// Either the provider's type or the path test is enough.
		return typeOf(context, uri).startsWith("video/") || VideoCapture.isVideoFile(path);
	}

	static boolean isImage(Context context, Uri uri, String path)
	{
		String type = typeOf(context, uri);
		if(type.startsWith("image/"))
			return true;
		String lower = path.toLowerCase();
		// Extensions are only a fallback when the provider gave no type, so a known non-image type
		// such as text/plain never counts as an image.
		return type.isEmpty() && (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".webp"));
	}

	/** A JPEG of the video's first frame in the cache, or null when none can be made. */
	@SuppressWarnings("deprecation")
	static String createVideoThumbnail(Context context, String videoPath)
	{
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if(bitmap == null)
			return null;
		// The cache file is named with the current time in milliseconds.
		File file = new File(context.getCacheDir(), "thumb_" + System.currentTimeMillis() + ".jpg");
		try(FileOutputStream out = new FileOutputStream(file))
		{
			// JPEG at quality 85 of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			return file.getAbsolutePath();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** A url to show: a server path under the server's domain, a local path as a file url. */
	static String displayUrl(String urlOrPath, boolean local)
	{
		if(TextUtils.isEmpty(urlOrPath))
			return null;
		if(local)
			return urlOrPath.startsWith("file://") ? urlOrPath : "file://" + urlOrPath;
		// A full url with a scheme is used as it is.
		if(urlOrPath.contains("://"))
			return urlOrPath;
		// A relative server path is joined to the domain with exactly one slash, so "img/a.jpg"
		// and "/img/a.jpg" both give the domain + "/img/a.jpg".
		return Network.getInstance().getDomainSSL() + (urlOrPath.startsWith("/") ? "" : "/") + urlOrPath;
	}

	/**
	 * Called when the medium at index (in the order shown) is tapped; returns true when it was
	 * handled. While editable the medium is removed.
	 */
	protected boolean onClickItem(int index)
	{
		if(!mEditable)
			return false;
		// A video is the only cell, so any index removes it. Otherwise the index runs through urls
		// and then paths: with 2 urls and 3 paths, index 3 removes paths[1]. An index past both
		// lists removes nothing but still redraws and returns true.
		if(getMediaStatus() == MediaStatus.VIDEO)
			clearVideo();
		else if(index < mImageUrls.size())
			mImageUrls.remove(index);
		else if(index - mImageUrls.size() < mImageLocalPaths.size())
			mImageLocalPaths.remove(index - mImageUrls.size());
		refreshViews();
		return true;
	}

	/** The cells of the media, each a url to show (a thumbnail for a video), in order. */
	protected ArrayList<String> getDisplayUrls()
	{
		ArrayList<String> urls = new ArrayList<String>();
		if(getMediaStatus() == MediaStatus.VIDEO)
		{
			// Uses the uploaded thumbnail when there is one, else the local one; an empty
			// thumbnail gives null, which the cell shows as the empty-url placeholder.
			urls.add(!TextUtils.isEmpty(mVideoThumbnailUrl) ? displayUrl(mVideoThumbnailUrl, false) : displayUrl(mVideoThumbnailLocal, true));
			return urls;
		}
		for(String url : mImageUrls)
			urls.add(displayUrl(url, false));
		for(String path : mImageLocalPaths)
			urls.add(displayUrl(path, true));
		return urls;
	}

	/** A cell for something that is not an image (a file), or null. */
	protected String getTextItem()
	{
		return null;
	}

	protected void refreshViews()
	{
		if(mItemsLayout == null)
			return;
		// The row is rebuilt from scratch each time.
		mItemsLayout.removeAllViews();
		Context context = mItemsLayout.getContext();
		// Cells are 72 dp square; at density 2 that is 144 px, with a right margin of 144 / 12 =
		// 12 px.
		int size = (int)(72 * context.getResources().getDisplayMetrics().density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.rightMargin = size / 12;
		ArrayList<String> urls = getDisplayUrls();
		String text = getTextItem();
		// The text cell, if any, comes after the image cells, so its index equals urls.size().
		int count = urls.size() + (text != null ? 1 : 0);
		for(int i = 0; i < count; i++)
		{
			// Copied into a final local for the listener, so each cell reports its own position in
			// the row.
			final int index = i;
			View cell;
			if(i < urls.size())
			{
				WebImageView image = new WebImageView(context);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageURL(urls.get(i), R.drawable.media_cell_home, R.drawable.media_cell_home);
				cell = image;
			}
			else
			{
				TextView label = new TextView(context);
				label.setText(text);
				label.setBackgroundResource(R.drawable.media_cell_home);
				cell = label;
			}
			cell.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onClickItem(index);
				}
			});
			mItemsLayout.addView(cell, params);
		}
		// The add button goes last and takes no index.
		if(canAdd())
		{
			ImageView add = new ImageView(context);
			add.setId(R.id.media_add_home);
			add.setImageResource(mAddPhotoId);
			add.setContentDescription(context.getString(R.string.media_add_home));
			add.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onClickAdd();
				}
			});
			mItemsLayout.addView(add, params);
		}
	}
}
