/*
 * Infers the keyboard state from height changes alone and keeps the last state in mImeShown,
 * telling the host only when that state flips.
 */
package com.velvivex.itofoolibrary.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The root of a chat screen. The soft keyboard shrinks it: a drop of its height by more than a
 * quarter of the screen tells the host that the keyboard came up, the height coming back that it
 * went away.
 */
public class ImeDetectLinearLayout extends LinearLayout
{
	private WeakReference<ChatIMEFragment> mHost;
	private boolean mImeShown = false;

	public ImeDetectLinearLayout(Context context)
	{
		super(context);
	}

	public ImeDetectLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImeStateHost(ChatIMEFragment host)
	{
		mHost = new WeakReference<ChatIMEFragment>(host);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old height 0) and any width change, such as a rotation, are not
		// keyboard moves and are ignored.
		if (oldh == 0 || w != oldw)
			return;

		// With a screen height of 1920 the threshold is 480. A drop from 1800 to 1100 (700) marks
		// the keyboard shown, while a change of 300 keeps the earlier state.
		int threshold = getResources().getDisplayMetrics().heightPixels / 4;
		boolean shown = mImeShown;
		if (oldh - h > threshold)
			shown = true;
		else if (h - oldh > threshold)
			shown = false;

		if (shown != mImeShown)
		{
			mImeShown = shown;
			ChatIMEFragment host = (mHost != null) ? mHost.get() : null;
			if (host != null)
				host.onImeStateChanged(shown);
		}
	}
}
