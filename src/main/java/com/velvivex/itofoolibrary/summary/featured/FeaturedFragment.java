/*
 * Builds the card in onViewCreated from state prepared in onCreate: the child looked up by id in
 * BabyList, the date from the arguments, and an EventList queried for one day starting at that
 * date, which onDestroy releases. The summary lines come from SummaryWeekFragment.addSummaryLines
 * for that single day. Subclasses fill the community views by overriding updateCommunityInfo,
 * which runs only after those views are found and only when the child is known.
 */
package com.velvivex.itofoolibrary.summary.featured;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.summaryui.SummaryWeekFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A child's day as one card to show the guardians: the child, the day, the day's summary rows,
 * and the community (logo, name, phone, address) at its foot; updateCommunityInfo fills the
 * community part, the app with what it knows of the community.
 */
public class FeaturedFragment extends ZFragment
{
	private static final String ARG_BABY_ID = "babyId";
	private static final String ARG_DATE = "date";

	protected BabyInformation mBabyInfo;
	protected WebImageView mCommunityLogoView;
	protected TextView mCommunityTextView;
	protected TextView mCommunityTelTextView;
	protected TextView mCommunityAddressTextView;

	private GregorianCalendar mDate;
	private EventList mEventList;

	/**
	 * Returns only the Bundle. The caller must set it on the fragment, because onCreate reads it
	 * through requireArguments.
	 */
	public static Bundle createArguments(int babyId, GregorianCalendar date)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_BABY_ID, babyId);
		args.putSerializable(ARG_DATE, date);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		int babyId = args.getInt(ARG_BABY_ID);
		BabyList babies = BabyList.getInstance();
		// Null when there is no BabyList or no child with that id. onViewCreated then skips the
		// name, photo, title and community.
		mBabyInfo = (babies != null) ? babies.getBabyById(babyId) : null;
		// The date is required: a missing one leaves mDate null, and the clone below throws.
		mDate = (GregorianCalendar) args.getSerializable(ARG_DATE);
		// Cloned so that mDate is not moved. The range starts at mDate as given, so a date at
		// 14:00 on the 3rd queries up to 14:00 on the 4th.
		GregorianCalendar nextDay = (GregorianCalendar) mDate.clone();
		nextDay.add(Calendar.DATE, 1);
		mEventList = BabyEvent.sInstance.createEventListWithQueryRange(babyId, mDate, nextDay);
	}

	@Override
	public void onDestroy()
	{
		// Releases the list created in onCreate, and the field is cleared so nothing reads it
		// afterwards.
		BabyEvent.destroyEventListWithQueryRange(mEventList);
		mEventList = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.featured_topics, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		if (mBabyInfo != null)
		{
			setCustomTitle(mBabyInfo.getTitle(getActivity()));
			((TextView) view.findViewById(R.id.featured_baby_name)).setText(mBabyInfo._name);
			BabyUtility.displayBabyImageView(mBabyInfo, (WebImageView) view.findViewById(R.id.featured_baby_photo));
		}
		((TextView) view.findViewById(R.id.featured_date)).setText(Utility.getNormalDateFormatString(mDate));
		SummaryWeekFragment.addSummaryLines((LinearLayout) view.findViewById(R.id.featured_summary),
				LayoutInflater.from(view.getContext()), mEventList, mDate);

		// Looked up before updateCommunityInfo runs, since that method writes to them.
		mCommunityLogoView = view.findViewById(R.id.featured_community_logo);
		mCommunityTextView = view.findViewById(R.id.featured_community_name);
		mCommunityTelTextView = view.findViewById(R.id.featured_community_tel);
		mCommunityAddressTextView = view.findViewById(R.id.featured_community_address);
		if (mBabyInfo != null)
			updateCommunityInfo();
	}

	/** The library knows the community's name from the child; the app adds the rest. */
	protected void updateCommunityInfo()
	{
		mCommunityTextView.setText(mBabyInfo._communityName);
	}
}
