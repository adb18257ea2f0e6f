/*
 * Inflates the list screen, makes an ArrayAdapter whose two-line rows show the date and the
 * formatted height and weight, and fills it from queryGrowthHistory. The switch button opens the
 * graph in the same tab. The graph's point labels also use formatValue.
 */
package com.velvivex.itofoolibrary.growthrecord;

import java.text.DateFormat;
import java.util.ArrayList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;

/**
 * The child's measurements as a list, newest first: the date, then height and weight.
 */
public class GrowthListFragment extends GrowthBaseFragment
{
	/**
	 * Null after onDestroyView, which tells a late answer to drop its records.
	 */
	private ArrayAdapter<GrowthRecord> mAdapter;

	public static GrowthListFragment newInstance(Bundle args)
	{
		GrowthListFragment fragment = new GrowthListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.growth_list_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.growth_switch_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchTabMode(GrowthTabFragment.MODE_GRAPH);
			}
		});
		// Device-locale medium date.
		final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		mAdapter = new ArrayAdapter<GrowthRecord>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// The base adapter fills text1 from the record's toString; the lines below
				// overwrite it.
				View row = super.getView(position, convertView, parent);
				GrowthRecord record = getItem(position);
				((TextView)row.findViewById(android.R.id.text1)).setText(format.format(record.time.getTime()));
				((TextView)row.findViewById(android.R.id.text2)).setText(getString(R.string.growth_height_weight_home,
						formatValue(record.height), formatValue(record.weight)));
				return row;
			}
		};
		ListView list = (ListView)view.findViewById(R.id.growth_list_home);
		// Shown whenever the adapter is empty: before the answer, on failure, or when there are no
		// records.
		list.setEmptyView(view.findViewById(R.id.growth_empty_home));
		list.setAdapter(mAdapter);
		queryGrowthHistory(new OnGrowthHistory()
		{
			@Override
			public void onGrowthHistory(ArrayList<GrowthRecord> records, int rc)
			{
				if(mAdapter == null)
					return;
				mAdapter.clear();
				// The records come oldest first, so adding from the end puts the newest on top.
				for(int i = records.size() - 1; i >= 0; i--)
					mAdapter.add(records.get(i));
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		mAdapter = null;
		super.onDestroyView();
	}

	/** "-" for a value not measured, otherwise up to one decimal: 98.5, 15. */
	static String formatValue(double value)
	{
		if(value <= 0)
			return "-";
		// rint tests for a whole number: 15.0 gives "15" and 98.46 gives "98.5". String.format
		// uses the default locale, so the separator may be a comma.
		return (value == Math.rint(value)) ? String.valueOf((long)value) : String.format("%.1f", value);
	}
}
