/*
 * Throttles clicks app-wide: one static timestamp is shared by every caller, so a handled click on
 * one control drops clicks on any other for the next second.
 */
package com.velvivex.itofoolibrary.util;

import android.os.SystemClock;

public class FastClickUtility
{
	/** Clicks closer together than this count as one. */
	private static final long MIN_CLICK_INTERVAL = 1000;

	private static long sLastClickTime = 0;

	/**
	 * True when the click is to be handled: it comes at least MIN_CLICK_INTERVAL after the last
	 * handled one. A quicker repeat returns false and is dropped by the caller.
	 */
	public static synchronized boolean isFastClick()
	{
		long now = SystemClock.elapsedRealtime();
		// 0 means no click has been handled yet; elapsedRealtime is monotonic, so wall-clock
		// changes do not alter the interval.
		if(sLastClickTime != 0 && now - sLastClickTime < MIN_CLICK_INTERVAL) {
			return false;
		}
		sLastClickTime = now;
		return true;
	}
}
