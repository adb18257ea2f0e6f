/*
 * A text view whose background drawable shows one of three drag states: normal, hovering and
 * dropping, chosen by setEventStatus with the EVENT_STATUS constants.
 */
package com.velvivex.toddlercare.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvivex.toddlercare.R;

public class EventButton extends TextView
{
	public static final int EVENT_STATUS_NORMAL = 0;
	public static final int EVENT_STATUS_HOVERING = 1;
	public static final int EVENT_STATUS_DROPING = 2;
	
	private int mEventStatus;
	
	public EventButton(Context context)
	{
		super(context);
		init();
	}

	public EventButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public EventButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		mEventStatus = EVENT_STATUS_NORMAL;
	}
	
	@Override
    protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	/**
	 * A value other than the three constants matches no case, so the current background is left as
	 * it is.
	 */
	public void setEventStatus(int eventStatus)
	{
		switch (eventStatus)
		{
		case EVENT_STATUS_NORMAL:
			setBackgroundResource(R.drawable.event_icon_button);
			break;
		case EVENT_STATUS_HOVERING:
			setBackgroundResource(R.drawable.textview_border_red);
			break;
		case EVENT_STATUS_DROPING:
			setBackgroundResource(R.drawable.textview_border_gray);
			break;
		}
	}
	
}
