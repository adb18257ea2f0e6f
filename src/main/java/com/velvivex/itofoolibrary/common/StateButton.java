/*
 * A Button subclass with only the two standard constructors, behaving as a plain Button.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A button whose background follows its pressed, selected and enabled states. */
public class StateButton extends Button
{
	public StateButton(Context context)
	{
		super(context);
	}

	public StateButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
