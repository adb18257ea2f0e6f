/*
 * Turns either a JSON reply or a main-thread timer into exactly one completion callback, whichever
 * comes first. The mCompleted flag makes the second of the two do nothing. run() must be called
 * after the object is handed to the request, or no timeout exists.
 */
package com.velvivex.itofoolibrary.network;

import android.os.Handler;
import android.os.Looper;

/**
 * Waits for one JSON result, but not longer than a timeout: onCompleted runs once, on the main
 * thread, when the result arrives or when the time is up, whichever comes first. It is handed to
 * a request as its OnJsonResult, and run() starts the clock.
 */
public class WaitedResult implements Network.OnJsonResult
{
	public interface WaitEmptyJsonCallback
	{
		void onCompleted();
	}

	private final WaitEmptyJsonCallback mCallback;
	private final long mTimeout;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			complete();
		}
	};
	/**
	 * Set by the first completion; later results, timeouts and run() calls are then ignored.
	 */
	private boolean mCompleted;

	private WaitedResult(WaitEmptyJsonCallback callback, long timeout)
	{
		mCallback = callback;
		mTimeout = timeout;
	}

	public static WaitedResult waitForResult(WaitEmptyJsonCallback callback, long timeoutMs)
	{
		return new WaitedResult(callback, timeoutMs);
	}

	/**
	 * Once the result has already arrived, no timer is posted. A timer posted anyway would only
	 * reach a complete() that returns at once.
	 */
	public void run()
	{
		if (!mCompleted)
		{
			mHandler.postDelayed(mTimeoutRunnable, mTimeout);
		}
	}

	@Override
	public void onJsonResult(long requestId, String json, int error)
	{
		complete();
	}

	private void complete()
	{
		if (mCompleted)
		{
			return;
		}
		mCompleted = true;
		// Removing the timer stops the timeout runnable from firing later after the result came
		// first.
		mHandler.removeCallbacks(mTimeoutRunnable);
		mCallback.onCompleted();
	}
}
