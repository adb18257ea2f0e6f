/*
 * Wraps a click handler so that one click blocks further clicks until the helper is enabled again.
 * With a view, the state lives in the view's enabled flag; without one, in mEnable.
 */
package com.velvivex.itofoolibrary.common;

import android.view.View;

/**
 * Lets a view's click through once: the one-click listener turns the helper off before onClick
 * runs, and the caller turns it on again with setEnable(true) when the work is done, or by
 * enabling the view itself: with a view, the view's enabled state is the helper's.
 */
public abstract class ViewOneClickHelper implements View.OnClickListener
{
	private final View mView;
	private boolean mEnable = true;

	private final View.OnClickListener mOneClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A click that arrives while disabled is dropped.
			if (!isEnable())
			{
				return;
			}
			// Disabled before onClick runs, so clicks during the handler's work are ignored.
			setEnable(false);
			ViewOneClickHelper.this.onClick(v);
		}
	};

	public ViewOneClickHelper(View view)
	{
		mView = view;
	}

	public View.OnClickListener getOneClickListener()
	{
		return mOneClickListener;
	}

	public void setEnable(boolean enable)
	{
		mEnable = enable;
		if (mView != null)
		{
			mView.setEnabled(enable);
		}
	}

	public boolean isEnable()
	{
		// With a view, mEnable is never read, so enabling the view directly enables the helper
		// again.
		return mView != null ? mView.isEnabled() : mEnable;
	}
}
