/*
 * A CheckBox with only the two standard constructors and no behavior of its own;
 * MultCheckBoxiGroup collects it like any other checked CheckBox child.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/** A check box of a MultCheckBoxiGroup. */
public class GroupCheckBox extends CheckBox
{
	public GroupCheckBox(Context context)
	{
		super(context);
	}

	public GroupCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
