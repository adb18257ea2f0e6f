/*
 * Reads babyid from the arguments and looks the child up in BabyList. It lists the individual
 * development events from the child's birth up to now, one row per event, showing its date and the
 * description from Event.getAttributeDescriptionString. Everything is built once in onViewCreated,
 * and an empty result shows the development_empty_home view.
 */
package com.velvivex.itofoolibrary.children;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;

/**
 * A child's development (argument "babyid"): the child's individual development records, newest
 * first, under the child's name; the name leads to the child's profile (jump2BabyProfile).
 */
public abstract class DevelopmentProcessFragment extends ZFragment
{
	protected int mBabyid;

	/** Opens the profile of the child mBabyid. */
	public abstract void jump2BabyProfile();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requireArguments throws when the fragment has no arguments; a missing babyid gives 0.
		mBabyid = requireArguments().getInt("babyid", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.development_process_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(R.string.baby_development_home);
		final BabyInformation baby = BabyList.getInstance().getBabyById(mBabyid);
		TextView name = (TextView)view.findViewById(R.id.development_baby_home);
		// The child may be missing from BabyList; the name is then blank, but the list still
		// loads.
		name.setText(baby != null ? baby._name : "");
		name.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				jump2BabyProfile();
			}
		});

		ArrayList<Integer> types = new ArrayList<Integer>();
		types.add(ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT.getEvent());
		// Without a known birth date the range starts from the fixed calendar fallback, so older
		// events are not cut off; the range ends at the current time.
		GregorianCalendar from = (baby != null && baby._born != null) ? baby._born : new GregorianCalendar(1970, 0, 1);
		ArrayList<EventInformation> events = BabyEvent.loadRangeDateEventsWithFilterAndShared(mBabyid, from, new GregorianCalendar(), types, false);
		// The loaded list is reversed in place, and the adapter below wraps this same list.
		Collections.reverse(events);
		final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		ListView list = (ListView)view.findViewById(R.id.development_list_home);
		list.setEmptyView(view.findViewById(R.id.development_empty_home));
		list.setAdapter(new ArrayAdapter<EventInformation>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, events)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Given text1 as the field id, super.getView fills text1 with the item's toString;
				// both lines are then overwritten with the date and the description.
				View row = super.getView(position, convertView, parent);
				EventInformation info = getItem(position);
				((TextView)row.findViewById(android.R.id.text1)).setText(format.format(info._time.getTime()));
				((TextView)row.findViewById(android.R.id.text2)).setText(Event.getAttributeDescriptionString(getContext(),
						ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT, baby, info));
				return row;
			}
		});
	}
}
