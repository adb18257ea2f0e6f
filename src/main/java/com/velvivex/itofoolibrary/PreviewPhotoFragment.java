/*
 * Shows the photos in a ViewPager whose positions run over the local list first and then the URL
 * list. The lists are copied from the arguments, or from the saved state after a recreation, so
 * deletions survive it. Each deletion moves a path into the deleted list, rebuilds the pages,
 * updates the title and rewrites the activity result. The screen closes itself when nothing is
 * left.
 */
package com.velvivex.itofoolibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through photos: the local files first, then the URLs. When the caller allows deletion, a
 * Delete button takes the shown photo out, and the activity's result ("args") holds the lists left
 * and the deleted ones.
 */
public class PreviewPhotoFragment extends ZFragment
{
	/**
	 * Keys shared by the arguments, the saved state and the result bundle.
	 */
	static final String ARG_LOCAL = "localPhotos";
	static final String ARG_URL = "urlPhotos";
	static final String ARG_DELETED = "deletedPhotos";
	static final String ARG_INDEX = "index";
	static final String ARG_DELETABLE = "deletable";

	private ArrayList<String> mLocalPhotos;
	private ArrayList<String> mUrlPhotos;
	/**
	 * Paths and URLs removed on this screen, in the order deleted; this list is never taken from
	 * the arguments.
	 */
	private ArrayList<String> mDeletedPhotos;
	private ViewPager mPager;

	/** A non-null deleted list lets the user delete photos. */
	public static Bundle createBundleByArgs(ArrayList<String> localPhotos, ArrayList<String> urlPhotos, ArrayList<?> deletedPhotos, int index)
	{
		Bundle args = new Bundle();
		// Null lists become empty ones, so onCreate can always copy them.
		args.putStringArrayList(ARG_LOCAL, localPhotos != null ? localPhotos : new ArrayList<String>());
		args.putStringArrayList(ARG_URL, urlPhotos != null ? urlPhotos : new ArrayList<String>());
		// Only whether a deleted list was given is kept; its contents are not passed on.
		args.putBoolean(ARG_DELETABLE, deletedPhotos != null);
		args.putInt(ARG_INDEX, index);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments because it holds the lists after earlier deletions.
		Bundle state = savedInstanceState != null ? savedInstanceState : requireArguments();
		// These are copies, so removals never change the lists inside the arguments bundle.
		mLocalPhotos = new ArrayList<>(state.getStringArrayList(ARG_LOCAL));
		mUrlPhotos = new ArrayList<>(state.getStringArrayList(ARG_URL));
		ArrayList<String> deleted = state.getStringArrayList(ARG_DELETED);
		mDeletedPhotos = deleted != null ? deleted : new ArrayList<String>();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mPager = new ViewPager(inflater.getContext());
		// The id lets the pager save and restore its current page when the activity is recreated.
		mPager.setId(R.id.preview_photo_pager);
		return mPager;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		if (requireArguments().getBoolean(ARG_DELETABLE))
		{
			setRightTextButton(R.string.delete, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					deleteCurrent();
				}
			});
		}
		mPager.setAdapter(new PhotoAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				showTitle();
			}
		});
		int index = requireArguments().getInt(ARG_INDEX);
		// The start index is applied only on a fresh view and only when it names an existing
		// photo; 0 or an out-of-range index keeps the first page.
		if (savedInstanceState == null && index > 0 && index < count())
		{
			mPager.setCurrentItem(index, false);
		}
		showTitle();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(ARG_LOCAL, mLocalPhotos);
		outState.putStringArrayList(ARG_URL, mUrlPhotos);
		outState.putStringArrayList(ARG_DELETED, mDeletedPhotos);
	}

	int count()
	{
		// Positions 0 to local size minus one are local files; the rest index the URL list.
		return mLocalPhotos.size() + mUrlPhotos.size();
	}

	void showTitle()
	{
		int count = count();
		// With the third of five photos shown the title reads "3/5". With none it is empty and
		// Delete is disabled.
		setCustomTitle(count == 0 ? "" : (mPager.getCurrentItem() + 1) + "/" + count);
		enableRightTextButton(count > 0);
	}

	void deleteCurrent()
	{
		int position = mPager.getCurrentItem();
		// Maps the position onto a list: with 2 local files and 3 URLs, position 3 removes URL 1
		// (3 − 2).
		if (position < mLocalPhotos.size())
		{
			mDeletedPhotos.add(mLocalPhotos.remove(position));
		}
		else if (position - mLocalPhotos.size() < mUrlPhotos.size())
		{
			mDeletedPhotos.add(mUrlPhotos.remove(position - mLocalPhotos.size()));
		}
		else
		{
			// No photo at this position, so nothing is changed or reported.
			return;
		}
		// The adapter answers POSITION_NONE, so every page is rebuilt and the deleted one is gone.
		mPager.getAdapter().notifyDataSetChanged();
		showTitle();

		Bundle result = new Bundle();
		result.putStringArrayList(ARG_LOCAL, mLocalPhotos);
		result.putStringArrayList(ARG_URL, mUrlPhotos);
		result.putStringArrayList(ARG_DELETED, mDeletedPhotos);
		// The result is rewritten after each deletion, so whenever the user leaves, the caller
		// gets the current lists under "args".
		requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("args", result));
		if (count() == 0)
		{
			// Once the last photo is deleted, the fragment closes itself.
			popSelfFragment();
		}
	}

	private class PhotoAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return count();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
		{
			return view == object;
		}

		@Override
		public int getItemPosition(@NonNull Object object)
		{
			// Marks every page as changed, so notifyDataSetChanged recreates them all after a
			// deletion instead of keeping a view of a deleted photo.
			return POSITION_NONE;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			WebImageView image = new WebImageView(container.getContext());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Local paths become file URIs so the same image view loads both kinds.
			String photo = position < mLocalPhotos.size()
					? Uri.fromFile(new File(mLocalPhotos.get(position))).toString()
					: mUrlPhotos.get(position - mLocalPhotos.size());
			image.setImageURL(photo, 0, 0);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			container.removeView((View) object);
		}
	}
}
