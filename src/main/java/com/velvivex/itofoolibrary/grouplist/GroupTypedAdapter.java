/*
 * Feeds GroupListAdapter from a TreeMap: setTypedMap copies the key order into typedSections, and
 * row counts and items are looked up through those keys in typedMap.
 */
package com.velvivex.itofoolibrary.grouplist;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** A sectioned list over a sorted map: each key is a section, its list the section's rows. */
public abstract class GroupTypedAdapter<K, V, L extends List<V>> extends GroupListAdapter
{
	protected TreeMap<K, L> typedMap;
	/**
	 * A snapshot of the keys; keys added to the map later are not seen until setTypedMap is called
	 * again.
	 */
	protected final ArrayList<K> typedSections = new ArrayList<>();

	/** Takes the map's keys as the sections, in the map's order. */
	public void setTypedMap(TreeMap<K, L> map)
	{
		typedMap = map;
		typedSections.clear();
		if (map != null)
		{
			typedSections.addAll(map.keySet());
		}
	}

	@Override
	public int numOfSections()
	{
		return typedSections.size();
	}

	@Override
	public int numOfRowsInSection(int section)
	{
		L rows = typedMap.get(typedSections.get(section));
		// A key whose list is null counts as zero rows.
		return rows != null ? rows.size() : 0;
	}

	public Object getSectionItem(int section)
	{
		return typedSections.get(section);
	}

	public Object getSectionRowItem(int section, int row)
	{
		return typedMap.get(typedSections.get(section)).get(row);
	}

	/** The flat position of a section header or row. */
	public int getIndexByGroupIndex(GroupIndex index)
	{
		// The inverse of getGroupIndexByIndex: with rows 2 and 3, row 0 of section 1 is at 3 + 1 +
		// 0 = 4, and that section's header (row -1) is at 3.
		int position = 0;
		for (int section = 0; section < index.header; section++)
		{
			position += 1 + numOfRowsInSection(section);
		}
		return position + 1 + index.index;
	}
}
