/*
 * Holds one process-wide filter of event types behind a singleton, shared by reference, so every
 * caller reads and changes the same SparseArray.
 */
package com.velvivex.itofoo.event;

import android.util.SparseArray;

/**
 * Which event types the child's event list shows: the filter maps a type to false when it is
 * switched off; a type not in the filter is shown.
 */
public class EventGrouping
{
	private static final EventGrouping sInstance = new EventGrouping();

	/**
	 * Keyed by int type codes. SparseArray is not synchronized, so readers and writers must stay
	 * on one thread.
	 */
	private final SparseArray<Boolean> mEventListFilter = new SparseArray<Boolean>();

	public static EventGrouping getInstance()
	{
		return sInstance;
	}

	/** The live filter: the filter screen changes it, the list reads it. */
	public SparseArray<Boolean> getEventListFilterArray()
	{
		return mEventListFilter;
	}
}
