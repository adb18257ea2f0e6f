/*
 * Builds a black ViewPager in code whose PhotoAdapter makes one WebImageView per item, loading the
 * url from getPhotoItemUri. Swiping updates mPhotoIndex and the title, and tapping a photo closes
 * the screen. The items must be in place before onViewCreated, which opens the pager at
 * mPhotoIndex.
 */
package com.velvivex.itofoolibrary.chat.viewphoto;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

/**
 * Pages through the photos of a chat. A subclass fills mPhotoItems (and mPhotoIndex, the photo
 * shown first) in onCreate and tells where each photo is: a local file, or a path or url on the
 * server. The title shows "index / count".
 */
public abstract class BaseViewPhotoFragment<T> extends ZFragment
{
	protected final ArrayList<T> mPhotoItems = new ArrayList<T>();
	protected int mPhotoIndex = 0;

	private ViewPager mPager;

	public abstract boolean isPhotoItemLocal(T item);

	public abstract boolean isPhotoItemUrl(T item);

	/** The file path of a local photo, else its server path or url. */
	public abstract String getPhotoItemContent(T item);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mPager = new ViewPager(inflater.getContext());
		mPager.setBackgroundColor(Color.BLACK);
		return mPager;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();

		// setCurrentItem skips the slide, so the screen opens directly on the chosen photo; an
		// index outside the list is not applied to the pager.
		mPager.setAdapter(new PhotoAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				mPhotoIndex = position;
				updateTitle();
			}
		});
		if (mPhotoIndex >= 0 && mPhotoIndex < mPhotoItems.size())
			mPager.setCurrentItem(mPhotoIndex, false);
		updateTitle();
	}

	@Override
	public void onDestroyView()
	{
		mPager = null;
		super.onDestroyView();
	}

	private void updateTitle()
	{
		// mPhotoIndex 2 of 5 items shows "3 / 5"; an empty list shows no count.
		if (mPhotoItems.isEmpty())
			setCustomTitle("");
		else
			setCustomTitle((mPhotoIndex + 1) + " / " + mPhotoItems.size());
	}

	/** The url the image loader takes for an item. */
	String getPhotoItemUri(T item)
	{
		String content = getPhotoItemContent(item);
		if (content == null)
			return null;
		if (isPhotoItemLocal(item))
			return content.startsWith("/") ? "file://" + content : content;
		// A server path gets the domain from getDomainSSL with exactly one slash between them, so
		// img/1.jpg and /img/1.jpg give the same url. Full http or https urls pass unchanged.
		if (!content.startsWith("http://") && !content.startsWith("https://"))
			return Network.getInstance().getDomainSSL() + (content.startsWith("/") ? "" : "/") + content;
		return content;
	}

	private class PhotoAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return mPhotoItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as its key, so key and view are
			// compared directly.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			WebImageView image = new WebImageView(container.getContext());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					popSelfFragment();
				}
			});
			image.setImageURL(getPhotoItemUri(mPhotoItems.get(position)), 0, 0);
			container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// The pager drops pages far from the current one and rebuilds them through
			// instantiateItem when they come back, which reloads their image.
			container.removeView((View) object);
		}
	}
}
