/*
 * Shows one day's plan as text lines built from a JSON array of sections. newInstance packs the
 * community, department, day and array into the fragment's arguments. onViewCreated reads them
 * back, titles the screen with the day's medium-style date and passes the parsed array to
 * showSections. EventMonthDailyFragment also calls showSections to fill its own layout.
 */
package com.velvivex.itofoolibrary.home;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

/**
 * One day's daily plan of the unit or a class: its sections ({"title", "list":[{"key", "value"}]}
 * or {"title", "item":{"key", "value"}}), each with its entries.
 */
public class DailyDetailFragment extends ZFragment
{
	public static DailyDetailFragment newInstance(int communityId, String departmentId, GregorianCalendar day, JSONArray data)
	{
		Bundle args = new Bundle();
		args.putInt("communityId", communityId);
		args.putString("departmentId", departmentId);
		args.putSerializable("day", day);
		// Bundle has no JSONArray slot, so the array travels as a string that onViewCreated parses
		// back with Network.parseJSONArray.
		args.putString("data", Network.encodeJSONArray(data));
		DailyDetailFragment fragment = new DailyDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.daily_detail_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		Bundle args = requireArguments();
		GregorianCalendar day = (GregorianCalendar)args.getSerializable("day");
		// Without a day in the arguments, the title is left as it was.
		if(day != null)
			setCustomTitle(DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime()));
		showSections((LinearLayout)view.findViewById(R.id.daily_sections_home), Network.parseJSONArray(args.getString("data")));
	}

	/** Adds a title line per section and a "key: value" line per entry. */
	static void showSections(LinearLayout layout, JSONArray data)
	{
		// Clearing first lets a caller refill the same layout each time the day changes; a null
		// array leaves the layout empty.
		layout.removeAllViews();
		for(int i = 0; data != null && i < data.length(); i++)
		{
			JSONObject section = data.optJSONObject(i);
			if(section == null)
				continue;
			TextView title = new TextView(layout.getContext());
			title.setText(section.optString("title"));
			title.setTextSize(18);
			title.setPadding(0, 16, 0, 4);
			layout.addView(title);
			JSONArray list = section.optJSONArray("list");
			// A section with a single "item" object and no "list" is wrapped into a one-entry
			// array, so both shapes share the loop below; when both are present, "list" wins.
			if(list == null && section.optJSONObject("item") != null)
				list = new JSONArray().put(section.optJSONObject("item"));
			for(int j = 0; list != null && j < list.length(); j++)
			{
				JSONObject entry = list.optJSONObject(j);
				if(entry == null)
					continue;
				TextView line = new TextView(layout.getContext());
				String key = entry.optString("key");
				String value = entry.optString("value");
				// optString gives "" for a missing field, so {"value":"Rice"} shows "Rice" and
				// {"key":"Lunch","value":"Rice"} shows "Lunch: Rice".
				line.setText(key.isEmpty() ? value : key + ": " + value);
				layout.addView(line);
			}
		}
	}
}
