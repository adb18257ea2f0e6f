/*
 * Measures the grid with a very large AT_MOST height so it lays out every row instead of
 * scrolling, and checks where each finger lift lands before GridView handles the touch.
 */
package com.velvivex.itofoolibrary.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid that is as tall as all its rows, for use inside a list or scroll view. A tap on the grid
 * outside any cell goes to the invalid-position listener.
 */
public class WrapContentGridView extends GridView
{
	public interface OnClickInvalidPositionListener
	{
		void onClick();
	}

	private OnClickInvalidPositionListener mInvalidPositionListener;

	public WrapContentGridView(Context context)
	{
		super(context);
	}

	public WrapContentGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnClickInvalidPositionListener(OnClickInvalidPositionListener listener)
	{
		mInvalidPositionListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size is shifted right by 2 because MeasureSpec keeps the mode in the top two bits,
		// so the bound must fit in the remaining 30; AT_MOST lets GridView sum all its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Only ACTION_UP on an enabled grid counts, so a press on empty space fires once, on lift;
		// the event still goes on to GridView.
		if (mInvalidPositionListener != null && ev.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()
				&& pointToPosition((int) ev.getX(), (int) ev.getY()) == AdapterView.INVALID_POSITION)
		{
			mInvalidPositionListener.onClick();
		}
		return super.onTouchEvent(ev);
	}
}
