/*
 * Finds the child in BabyList by the id argument, or makes a bare BabyInformation from that id,
 * and shows it through refresh. While the view exists it listens to GrowthHistory; an answer for
 * this child swaps in the list's copy and refreshes. The height and weight rows open
 * GrowthTabFragment for the child. refresh does nothing once onDestroyView has cleared the views,
 * so late calls have no effect.
 */
package com.velvivex.itofoolibrary.home;

import java.text.DateFormat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.growthrecord.GrowthBaseFragment;
import com.velvivex.itofoolibrary.growthrecord.GrowthTabFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;

/**
 * A child's profile (argument "baby_id"): photo, name, sex, birthday, latest height and weight,
 * and the buttons of the screens about the child. Tapping height or weight opens the growth record.
 * A growth answer that comes in while it is shown refreshes it.
 */
public class BabyProfileFragment extends ZFragment
{
	/**
	 * Never null after onCreate.
	 */
	protected BabyInformation mBabyInfo;
	protected WebImageView mImageView;
	protected TextView mNameView;
	protected TextView mSexView;
	protected TextView mBirthdayView;
	private TextView mHeightView;
	private TextView mWeightView;
	private final GrowthHistory.OnGrowthChanged mGrowthListener = new GrowthHistory.OnGrowthChanged()
	{
		@Override
		public void onGrowthChanged(int babyId)
		{
			// The growth answer updates the list's current copy of the child.
			BabyInformation baby = BabyList.getInstance().getBabyById(babyId);
			// Answers for other children are ignored, and so is an answer whose child is not in
			// the list.
			if(babyId == mBabyInfo._babyid && baby != null)
			{
				mBabyInfo = baby;
				refresh();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requireArguments throws when the fragment has no arguments; a missing id gives 0.
		int babyId = requireArguments().getInt("baby_id", 0);
		mBabyInfo = BabyList.getInstance().getBabyById(babyId);
		// A child not in the list gets an object made from the id alone, so refresh has something
		// to show.
		if(mBabyInfo == null)
			mBabyInfo = new BabyInformation(babyId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.baby_profile_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		mImageView = (WebImageView)view.findViewById(R.id.baby_photo_home);
		mNameView = (TextView)view.findViewById(R.id.baby_name_home);
		mSexView = (TextView)view.findViewById(R.id.baby_sex_home);
		mBirthdayView = (TextView)view.findViewById(R.id.baby_birthday_home);
		mHeightView = (TextView)view.findViewById(R.id.baby_height_home);
		mWeightView = (TextView)view.findViewById(R.id.baby_weight_home);
		View.OnClickListener growth = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle args = new Bundle();
				// Passed under GrowthBaseFragment's key, which the growth screens read in
				// onCreate.
				args.putInt(GrowthBaseFragment.ARG_BABY_ID, mBabyInfo._babyid);
				pushZFragment(GrowthTabFragment.newInstance(args));
			}
		};
		mHeightView.setOnClickListener(growth);
		mWeightView.setOnClickListener(growth);
		// Added here and removed in onDestroyView, so it runs only while the views exist.
		GrowthHistory.sInstance.addListener(mGrowthListener);
		refresh();
	}

	@Override
	public void onDestroyView()
	{
		GrowthHistory.sInstance.removeListener(mGrowthListener);
		// With the views null, refresh returns at once.
		mImageView = null;
		mNameView = null;
		mSexView = null;
		mBirthdayView = null;
		mHeightView = null;
		mWeightView = null;
		super.onDestroyView();
	}

	/** Shows mBabyInfo in the views. */
	public void refresh()
	{
		if(mNameView == null)
			return;
		setCustomTitle(mBabyInfo._name);
		mImageView.setImageURL(BabyUtility.formatPhotoUrl(mBabyInfo._photo), R.drawable.baby_photo_home, R.drawable.baby_photo_home);
		mNameView.setText(mBabyInfo._name);
		mSexView.setText(mBabyInfo.isGirl() ? R.string.baby_girl_home : R.string.baby_boy_home);
		mBirthdayView.setText(mBabyInfo._born == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(mBabyInfo._born.getTime()));
		// A value of 0 or less shows "-".
		mHeightView.setText(getString(R.string.baby_height_home, mBabyInfo._height > 0 ? String.valueOf(mBabyInfo._height) : "-"));
		mWeightView.setText(getString(R.string.baby_weight_home, mBabyInfo._weight > 0 ? String.valueOf(mBabyInfo._weight) : "-"));
	}

	/** Tells that the child's profile could not be brought up to date with the server. */
	public void showSyncAlert()
	{
		// Shown through the parent fragment manager under a fixed tag.
		ZDialogFragment.ZAlertViewFragment.newInstance(R.string.baby_sync_fail_home).show(getParentFragmentManager(), "baby_profile_sync_alert");
	}
}
