/*
 * Edits an event that is composed and sent to guardians. Every rebuild creates a fresh UIData
 * through createUIData and fills it from mPMEvent.pmEventInfo. That holds the incoming event at
 * onCreate, and PMEvent.updateEvent replaces it once the event is saved. The UIData lives only as
 * long as the view: it is released in onDestroyView and rebuilt from onViewCreated.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.data.EventInformation;

/**
 * An editor of an event that is composed and sent to guardians (announcement, daily report): the
 * event being composed (mPMEvent) is shown through the UIData the subclass creates, rebuilt on
 * resetUI; the saved event is what that UIData writes.
 */
public abstract class EventPMTemplate extends EventModelBaseTemplate {
	/**
	 * Created with the fragment; it holds the composed event and the current UIData.
	 */
	protected PMEvent mPMEvent = new PMEvent();

	public class PMEvent {
		/** The event being composed; null for a new one. */
		public EventInformation pmEventInfo;
		/** What the screen shows of it. */
		public UIData uiData;
		/**
		 * While the views put back their saved state, the changes they report are not the
		 * user's.
		 */
		public boolean mRestoring;

		/** The event was saved as info: it becomes the shown event and the screen is rebuilt. */
		public void updateEvent(EventInformation info) {
			// Both fields are set, so the base class and the next rebuild both see the saved
			// event.
			mEventInfo = info;
			pmEventInfo = info;
			resetUI();
		}
	}

	/** The UIData of the screen; called for every rebuild. */
	public abstract UIData createUIData();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the incoming event; it is null when a new one is being composed.
		mPMEvent.pmEventInfo = mEventInfo;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The first build happens here, because resetUI needs getView to be non-null.
		resetUI();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The flag is set only around the super call, so changes the views report during restoring
		// can be told apart from user edits.
		mPMEvent.mRestoring = true;
		super.onViewStateRestored(savedInstanceState);
		mPMEvent.mRestoring = false;
	}

	@Override
	public void onDestroyView() {
		// The widgets go with the view: their UI data is let go, so that the next view's resetUI
		// does not uninit it again.
		if (mPMEvent.uiData != null) {
			mPMEvent.uiData.unInitWidget();
			mPMEvent.uiData = null;
		}
		super.onDestroyView();
	}

	protected void resetUI() {
		if (getView() == null) {
			return;
		}
		if (mPMEvent.uiData != null) {
			// The old instance is released before a new one replaces it.
			mPMEvent.uiData.unInitWidget();
		}
		UIData uiData = createUIData();
		mPMEvent.uiData = uiData;
		uiData.lock();
		// Parses pmEventInfo, which equals mEventInfo after updateEvent.
		uiData.parse(mPMEvent.pmEventInfo);
		uiData.initWidget(getView());
		uiData.flush();
		uiData.updateRelationShip();
		uiData.unlock();
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		// Between onDestroyView and the next rebuild there is no UIData, and the base info is
		// returned unchanged.
		if (mPMEvent.uiData != null) {
			mPMEvent.uiData.writeTo(info);
		}
		return info;
	}

	/** The event was opened from a search result. */
	public boolean isSearchResult() {
		return mSearchResult;
	}
}
