/*
 * Forwards clicks to a FloatHandleListener and tracks its own shown flag, which isShown returns
 * instead of the view's real visibility.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/** The round button that floats over the content; ActionBarBaseActivity places it. */
public class FloatHandle extends ImageView
{
	public interface FloatHandleListener
	{
		void onClick();
	}

	private FloatHandleListener mHandleListener;
	private boolean mIsShown;

	public FloatHandle(Context context)
	{
		this(context, null);
	}

	public FloatHandle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setClickable(true);
		// The internal listener is set through super, so clicks reach the handle listener; with
		// none set, a click does nothing.
		super.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mHandleListener != null)
				{
					mHandleListener.onClick();
				}
			}
		});
	}

	public void setHandleListener(FloatHandleListener listener)
	{
		mHandleListener = listener;
	}

	public void show()
	{
		setVisibility(View.VISIBLE);
		mIsShown = true;
	}

	public void hide()
	{
		setVisibility(View.GONE);
		mIsShown = false;
	}

	public void setIsShown(boolean shown)
	{
		// Changes the flag only; the visibility stays as it was, so isShown can differ from what
		// is on screen.
		mIsShown = shown;
	}

	@Override
	public boolean isShown()
	{
		return mIsShown;
	}
}
