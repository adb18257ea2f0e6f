/*
 * Full-screen pager over one event's photos. The arguments carry the child id, the event and a
 * starting index. onViewCreated builds two parallel lists, mUrls and mLocal, from the event's
 * "photo" array, or from its local attachments when that array gives none. A PagerAdapter then
 * makes one WebImageView per page and loads it from a file or from the server depending on the
 * flag. The title shows the one-based position over the count and is refreshed on every page
 * change.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The photos of one event, one page each, starting at a given one; the title counts them
 * ("2 / 5"). Photos the server has ("photo" of the event) come before local attachments that
 * are not sent yet.
 */
public class ViewPhotoFragment extends ZFragment {
	private static final String ARG_KEY_INDEX = "index";

	ViewPager mPager;
	/**
	 * mUrls and mLocal always grow together. The entry at i in mLocal says whether mUrls at i is a
	 * local file path (true) or a server photo (false).
	 */
	private final ArrayList<String> mUrls = new ArrayList<String>();
	private final ArrayList<Boolean> mLocal = new ArrayList<Boolean>();

	/** The event's photos from the first. */
	public static Bundle createArguments(int babyId, EventInformation info) {
		Bundle args = new Bundle();
		// Starts at index 0 and is not marked as a search result.
		saveBundleArgs(args, babyId, info, 0, false);
		return args;
	}

	/** Into args: the event's photos from the index-th; a found event (searchResult) as such. */
	public static void saveBundleArgs(Bundle args, int babyId, EventInformation info, int index, boolean searchResult) {
		args.putInt(EventBaseFragment.ARG_KEY_BABY_ID, babyId);
		args.putParcelable(EventBaseFragment.ARG_KEY_EVENT_INFO, info);
		args.putInt(ARG_KEY_INDEX, index);
		args.putBoolean(EventBaseFragment.ARG_KEY_SEARCH_RESULT, searchResult);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pager is built in code with no layout; mPager is kept so onViewCreated can set its
		// adapter and position.
		mPager = new ViewPager(inflater.getContext());
		return mPager;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		EventInformation info = getArguments().getParcelable(EventBaseFragment.ARG_KEY_EVENT_INFO);
		// With no event, both lists stay empty and the pager has no pages.
		if (info != null) {
			JSONArray photos = Network.parseJSONArrayValue(info._event, "photo");
			if (photos != null) {
				for (int i = 0; i < photos.length(); i++) {
					mUrls.add(photos.optString(i));
					mLocal.add(false);
				}
			}
			// Local attachments are used only when the server gave no photos, so one pager never
			// mixes the two kinds.
			if (mUrls.isEmpty()) {
				for (String path : info.getAttachments()) {
					mUrls.add(path);
					mLocal.add(true);
				}
			}
		}
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mUrls.size();
			}

			@Override
			public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
				// Each page's key object is its own view, since instantiateItem returns the image
				// it added.
				return view == object;
			}

			@NonNull
			@Override
			public Object instantiateItem(@NonNull ViewGroup container, int position) {
				WebImageView image = new WebImageView(container.getContext());
				if (mLocal.get(position)) {
					BabyUtility.displayPhotoFile(mUrls.get(position), image);
				} else {
					BabyUtility.displayPhotoImage(mUrls.get(position), image);
				}
				// The page view is added to the container here and removed again in destroyItem.
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
				container.removeView((View) object);
			}
		});
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPosition(position);
			}
		});
		// Clamps the starting index into the list: index 7 with 5 photos gives 4. With no photos,
		// min gives -1 and max raises it to 0.
		int index = Math.max(0, Math.min(getArguments().getInt(ARG_KEY_INDEX), mUrls.size() - 1));
		mPager.setCurrentItem(index, false);
		// The title is set directly instead of relying on onPageSelected for the starting page.
		showPosition(index);
	}

	private void showPosition(int position) {
		// With no photos the title is left unchanged rather than showing "1 / 0".
		if (!mUrls.isEmpty()) {
			setCustomTitle(String.format(Locale.getDefault(), "%d / %d", position + 1, mUrls.size()));
		}
	}
}
