package com.velvivex.itofoolibrary.event;

import android.os.Bundle;

import com.velvivex.itofoolibrary.data.EventInformation;

/**
 * An editor whose screen is one UIData (mCurrentData): resetUI fills it from mEventInfo, and the
 * saved event is what it writes.
 */
public abstract class EventModelTemplate extends EventModelBaseTemplate {
	protected UIData mCurrentData;

	@Override
	public void onDestroyView() {
		if (mCurrentData != null) {
			mCurrentData.unInitWidget();
		}
		super.onDestroyView();
	}

	/**
	 * parse runs before initWidget and flush, so flush shows the parsed values; updateRelationShip
	 * runs last, so the enabled and read-only state wins over what flush set.
	 */
	protected void resetUI() {
		if (mCurrentData == null || getView() == null) {
			return;
		}
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		if (mCurrentData != null) {
			mCurrentData.writeTo(info);
		}
		return info;
	}
}
