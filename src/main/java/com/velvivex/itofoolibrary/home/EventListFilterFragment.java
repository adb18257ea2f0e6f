/*
 * Builds in code a scrolling column of check boxes, one per baby event type, and binds each box to
 * the filter array from EventGrouping. A type with no entry in the array counts as shown;
 * unchecking a box stores false for it and checking removes the entry. As a result the array only
 * holds switched-off types. Each change is written to the array at once; nothing else is saved
 * here.
 */
package com.velvivex.itofoolibrary.home;


import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventGrouping;
import com.velvivex.itofoo.protocol.ItofooProtocol;

import com.velvivex.itofoolibrary.common.ZFragment;

/**
 * Which event types the child's event list shows: one switch per type; a type switched off is
 * false in EventGrouping's list filter.
 */
public class EventListFilterFragment extends ZFragment
{
	public static EventListFilterFragment newInstance()
	{
		return new EventListFilterFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView scroll = new ScrollView(inflater.getContext());
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(layout);
		// The box listeners below write into this array as EventGrouping returns it.
		final SparseArray<Boolean> filter = EventGrouping.getInstance().getEventListFilterArray();
		for(ItofooProtocol.BabyEvent type : ItofooProtocol.BabyEvent.values())
		{
			// The _xxEnd value gets no box.
			if(type == ItofooProtocol.BabyEvent._xxEnd)
				continue;
			final int event = type.getEvent();
			CheckBox box = new CheckBox(inflater.getContext());
			box.setText(getString(Event.getEventObjectByTypeNonNull(type).getPrimaryTitle()));
			Boolean state = filter.get(event);
			// No entry means shown, so such a type starts checked.
			box.setChecked(state == null || state);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked)
				{
					// Removing the entry, rather than storing true, keeps the rule that a missing
					// entry means shown.
					if(checked)
						filter.remove(event);
					else
						filter.put(event, false);
				}
			});
			layout.addView(box);
		}
		return scroll;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
	}
}
