/*
 * A RadioGroup that passes setEnabled on to every child, so disabling the group disables each
 * segment. The horizontal orientation is set only in the constructor used from code; in XML the
 * attributes decide it.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** A row of radio buttons, one checked at a time; turning it off turns off each segment. */
public class SegmentControl extends RadioGroup
{
	public SegmentControl(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
	}

	public SegmentControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Only direct children are changed.
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).setEnabled(enabled);
		}
	}
}
