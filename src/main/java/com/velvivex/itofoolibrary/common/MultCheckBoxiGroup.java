/*
 * A LinearLayout that reports which child check boxes are checked and enables or disables all its
 * children together.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

/** A group of check boxes of which any number may be checked. */
public class MultCheckBoxiGroup extends LinearLayout
{
	public MultCheckBoxiGroup(Context context)
	{
		super(context);
	}

	public MultCheckBoxiGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** The checked boxes among the children, in layout order. */
	public ArrayList<CheckBox> getCheckedList()
	{
		ArrayList<CheckBox> checked = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Only direct children are looked at, so a box nested inside another layout is not
			// found; with none checked the list is empty.
			if (child instanceof CheckBox && ((CheckBox) child).isChecked())
			{
				checked.add((CheckBox) child);
			}
		}
		return checked;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++)
		{
			// Every direct child follows the group's state, not only the check boxes.
			getChildAt(i).setEnabled(enabled);
		}
	}
}
