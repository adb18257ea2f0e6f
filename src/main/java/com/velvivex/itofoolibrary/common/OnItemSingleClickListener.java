/*
 * Wraps an adapter view's item click so that subclasses get at most one click per 500 ms, timed on
 * the elapsed-realtime clock, which does not jump with wall-clock changes.
 */
package com.velvivex.itofoolibrary.common;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/** An item click listener that drops a click coming within 500 ms of the one before. */
public abstract class OnItemSingleClickListener implements AdapterView.OnItemClickListener
{
	private static final long MIN_CLICK_INTERVAL = 500;

	private long mLastClickTime;

	public abstract void onItemSingleClick(AdapterView<?> parent, View view, int position, long id);

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		long now = SystemClock.elapsedRealtime();
		// A time of zero means no click yet, so the first click always passes. A dropped click
		// does not move the timestamp, so the window counts from the last accepted click.
		if (mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL)
		{
			return;
		}
		mLastClickTime = now;
		onItemSingleClick(parent, view, position, id);
	}
}
