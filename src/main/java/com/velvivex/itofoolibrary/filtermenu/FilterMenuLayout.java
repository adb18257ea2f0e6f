/*
 * Measures and places its children, with child 0 at the centre and the rest evenly spaced on a
 * circle. onMeasure records the largest child side in mLargest, which onLayout uses to keep the
 * top item inside the bounds. setExpanded toggles the visibility of the group and its ring
 * children and asks for a new layout.
 */
package com.velvivex.itofoolibrary.filtermenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out a FilterMenu: the centre icon (the first child) and the items on a circle of the
 * expanded radius around it, the first at the top and the rest clockwise. Expanded, it fills its
 * parent with the circle centred across the top; collapsed, it hides.
 */
public class FilterMenuLayout extends ViewGroup
{
	/**
	 * Pixels; 100 dp by default.
	 */
	private int mExpandedRadius;
	private boolean mExpanded;
	private int mLargest;

	public FilterMenuLayout(Context context)
	{
		this(context, null);
	}

	public FilterMenuLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mExpandedRadius = (int) (100 * getResources().getDisplayMetrics().density);
	}

	public void setExpandedRadius(int radius)
	{
		mExpandedRadius = radius;
		requestLayout();
	}

	public int getExpandedRadius()
	{
		return mExpandedRadius;
	}

	void setExpanded(boolean expanded)
	{
		mExpanded = expanded;
		setVisibility(expanded ? VISIBLE : GONE);
		// Starts at 1, leaving the centre's own visibility as it was.
		for (int i = 1; i < getChildCount(); i++)
		{
			getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
		}
		requestLayout();
	}

	public boolean isExpanded()
	{
		return mExpanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int largest = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
		}
		mLargest = largest;
		// Big enough for the circle plus one child at either side: a 200 px radius and an 88 px
		// largest child give 488 px, unless the parent's measure spec sets a size.
		int size = 2 * mExpandedRadius + largest;
		setMeasuredDimension(getDefaultSize(size, widthMeasureSpec), getDefaultSize(size, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int cx = (r - l) / 2;
		// Moves the centre down by the radius plus half a child, so the top item's upper edge sits
		// at 0.
		int cy = mExpandedRadius + mLargest / 2;
		int items = getChildCount() - 1;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			int x = cx;
			int y = cy;
			if (i > 0)
			{
				// Starts at -90 degrees, the top; with y growing downward, a larger angle moves
				// clockwise. With 4 items they sit at top, right, bottom and left. items is at
				// least 1 whenever this runs.
				double angle = 2 * Math.PI * (i - 1) / items - Math.PI / 2;
				x = cx + (int) Math.round(mExpandedRadius * Math.cos(angle));
				y = cy + (int) Math.round(mExpandedRadius * Math.sin(angle));
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Centres the child on x, y at its measured size.
			child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
		}
	}
}
