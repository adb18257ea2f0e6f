/*
 * Extends the library's change-dresses event screen so that options loaded from the option store
 * update the multi-checked list. An EventHasOptions instance is registered and queried when the
 * view is created. Options already cached are applied right away, and later ones arrive through
 * onOptionChanged. The list's flush also re-applies the current options, and the registration is
 * removed before the view is destroyed.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;

/**
 * Applies option changes to the item list only, keeping the user's current choices. resetUI
 * always builds this subclass's UIAggregate.
 */
public class ChangeDressesFragment extends com.velvivex.itofoolibrary.event.ChangeDressesFragment {
	/**
	 * Each options callback goes to the current UIAggregate. This relies on resetUI having set
	 * mCurrentData to this subclass's type.
	 */
	protected EventBaseFragment.EventHasOptions mEventHasOptionsImpl = new EventBaseFragment.EventHasOptions() {
		@Override
		public void onOptionChanged(ArrayList<CoreDataOption> options) {
			((UIAggregate) mCurrentData).updateEvent(options);
		}
	};
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// resetUI runs before any options are applied, so the cast to UIAggregate below holds.
		resetUI();
		mEventHasOptionsImpl.registerOptionEvent();
		mEventHasOptionsImpl.queryOptions();
		ArrayList<CoreDataOption> options = mEventHasOptionsImpl.getOptions();
		if (options != null && !options.isEmpty()) {
			((UIAggregate) mCurrentData).updateEvent(options);
		}
	}

	@Override
	public void onDestroyView() {
		// Progress is dismissed and the registration removed before super tears down the view, so
		// no callback lands on a dead view.
		mEventHasOptionsImpl.dismissQueryProgress();
		mEventHasOptionsImpl.unregisterOptionEvent();

		super.onDestroyView();
	}

	@Override
	protected void resetUI() {
		// Set before super.resetUI so the base work uses the new aggregate.
		mCurrentData = new UIAggregate();
		super.resetUI();
	}

	public class UIAggregate extends com.velvivex.itofoolibrary.event.ChangeDressesFragment.UIAggregate {
		public UIAggregate() {
			super();
			// Replaces the base list with the subclass, so flush goes through the override below.
			unitListView = new InnerMultiCheckedElseNoteListViewEx();
		}

		public void updateEvent(ArrayList<CoreDataOption> options) {
			unitListView.updateEvent(options);
		}

		public class InnerMultiCheckedElseNoteListViewEx extends com.velvivex.itofoolibrary.event.ChangeDressesFragment.UIAggregate.InnerMultiCheckedElseNoteListView {
			public InnerMultiCheckedElseNoteListViewEx() {
				super();
			}
			@Override
			public void flush() {
				super.flush();
				// Re-applies the current options after the base flush has run.
				updateEvent(mEventHasOptionsImpl.getOptions());
			}
		}
	}
}
