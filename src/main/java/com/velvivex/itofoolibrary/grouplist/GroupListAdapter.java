/*
 * Maps flat list positions to sections and rows using only the subclass's numOfSections and
 * numOfRowsInSection. Both are asked again on every call, so the counts may change between calls.
 * getView, getItem and getItemViewType all go through getGroupIndexByIndex.
 */
package com.velvivex.itofoolibrary.grouplist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list of sections, each a header row followed by its rows. Subclasses give the counts and the
 * views; the flat list positions are worked out here.
 */
public abstract class GroupListAdapter extends BaseAdapter
{
	/**
	 * Headers and rows are two view types, so a recycled convertView only comes back for the same
	 * kind.
	 */
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ROW = 1;

	public abstract int numOfSections();

	public abstract int numOfRowsInSection(int section);

	public abstract View getSectionView(int section, View convertView, ViewGroup parent);

	public abstract View getSectionRowView(GroupIndex index, View convertView, ViewGroup parent);

	@Override
	public int getCount()
	{
		// Sections with 2 and 0 rows give 3 + 1 = 4 positions.
		int count = 0;
		int sections = numOfSections();
		for (int i = 0; i < sections; i++)
		{
			count += 1 + numOfRowsInSection(i);
		}
		return count;
	}

	/** The section and row at a flat position, or null past the end. */
	public GroupIndex getGroupIndexByIndex(int position)
	{
		int sections = numOfSections();
		// Each pass removes one section's header and rows from position. With rows 2 and 3,
		// position 4 passes section 0 (4 > 2, leaving 1) and lands on row 0 of section 1. Negative
		// positions return null.
		for (int section = 0; section < sections && position >= 0; section++)
		{
			if (position == 0)
			{
				return new GroupIndex(section, -1);
			}
			int rows = numOfRowsInSection(section);
			if (position <= rows)
			{
				return new GroupIndex(section, position - 1);
			}
			position -= rows + 1;
		}
		return null;
	}

	@Override
	public Object getItem(int position)
	{
		return getGroupIndexByIndex(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		GroupIndex index = getGroupIndexByIndex(position);
		// A position past the end counts as a section.
		return index == null || index.isHeader() ? TYPE_SECTION : TYPE_ROW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GroupIndex index = getGroupIndexByIndex(position);
		if (index.isHeader())
		{
			return getSectionView(index.header, convertView, parent);
		}
		return getSectionRowView(index, convertView, parent);
	}
}
