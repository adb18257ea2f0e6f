/*
 * Extends the library diet screen for this app. When a new event is created, it stores a starting
 * time taken from the community's default feed time in the fragment arguments. It swaps in inner
 * time and option-list views that apply that time and the latest option set. It registers for
 * option updates when the view is created and unregisters when the view is destroyed.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.storage.CoreDataOption;
import com.velvivex.toddlercare.children.BabyData;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Diet2Fragment extends com.velvivex.itofoolibrary.event.Diet2Fragment {

	private static final String ARG_KEY_DIET_INIT_TIME = "arg_key_diet_init_time";

	/**
	 * Any option change updates only the item list, keeping the user's current choices.
	 */
	protected EventBaseFragment.EventHasOptions mEventHasOptionsImpl = new EventBaseFragment.EventHasOptions() {
		@Override
		public void onOptionChanged(ArrayList<CoreDataOption> options) {
			((UIAggregate) mCurrentData).updateEvent(options);
		}
	};

	public GregorianCalendar getDietInitTime() {
		return (GregorianCalendar) getArguments().getSerializable(
				ARG_KEY_DIET_INIT_TIME);
	}

	/**
	 * A null default keeps the current clock time. For {7, 30}, the result is today at 07:30, with
	 * seconds left as they were.
	 */
	private void setDietInitTimeWithDefault(int[] defaultTime) {
		GregorianCalendar c = new GregorianCalendar();
		if (defaultTime != null) {
			c.set(GregorianCalendar.HOUR_OF_DAY, defaultTime[0]);
			c.set(GregorianCalendar.MINUTE, defaultTime[1]);
		}

		getArguments().putSerializable(
				ARG_KEY_DIET_INIT_TIME,
				c);
	}

	/* ********** Life Cycle ********** */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a new event with no stored time gets a default. The arguments survive fragment
		// recreation, so the default is not recomputed on recreation.
		if (mEventInfo == null && getDietInitTime() == null) {
			BabyData b = BabyData.getInstance();
			int communityId = b.getCommunityId();
			CommunityPermission cp = CommunityPermission.getInstance();

			int[] defaultTime = cp.getCommunityFeedDefaultTime(communityId, mEventType);
			setDietInitTimeWithDefault(defaultTime);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// update UI
		resetUI();

		// Options already available after the query are applied at once; later changes arrive
		// through onOptionChanged.
		mEventHasOptionsImpl.registerOptionEvent();
		mEventHasOptionsImpl.queryOptions();
		ArrayList<CoreDataOption> options = mEventHasOptionsImpl.getOptions();
		if (options != null && !options.isEmpty()) {
			((UIAggregate) mCurrentData).updateEvent(options);
		}

	}

	@Override
	public void onDestroyView() {
		// Option listening is torn down before the base class releases the view.
		mEventHasOptionsImpl.dismissQueryProgress();
		mEventHasOptionsImpl.unregisterOptionEvent();

		super.onDestroyView();
	}

	@Override
	protected void resetUI() {
		// Unlike the diaper screen, a fresh model is built from mEventInfo on every call, so
		// unsaved edits are not carried over.
		mCurrentData = new UIAggregate();
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	public class UIAggregate extends com.velvivex.itofoolibrary.event.Diet2Fragment.UIAggregate {

		public UIAggregate() {
			super();

			unitChoiceDateTimeView = new InnerChoiceDateTimeViewEx();
			unitListView = new InnerMultiCheckedElseNoteListViewEx();
		}

		public void updateEvent(ArrayList<CoreDataOption> options) {
			unitListView.updateEvent(options);
		}

		public class InnerChoiceDateTimeViewEx extends InnerChoiceDateTimeView {
			@Override
			public void initDateFromEventDate() {
				super.initDateFromEventDate();
				// Replaces the time of day with the stored initial time once the date has been set
				// from the event date.
				setCalendarWithTime(dateTime, getDietInitTime());
			}
		}

		public class InnerMultiCheckedElseNoteListViewEx extends InnerMultiCheckedElseNoteListView {
			@Override
			public void flush() {
				super.flush();
				// After the base flush, reapplies the current option set so the list shows every
				// available option.
				updateEvent(mEventHasOptionsImpl.getOptions());
			}


		}
	}


}
