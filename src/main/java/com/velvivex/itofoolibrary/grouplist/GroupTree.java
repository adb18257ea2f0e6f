/*
 * Keeps a TreeMap from key to a list of values, so sections come out in comparator order and rows
 * in insertion order until sort. Sections are addressed by their rank in the map through entry,
 * which the GroupIndex lookups use.
 */
package com.velvivex.itofoolibrary.grouplist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Values filed in lists under sorted keys: the data of a sectioned list. */
public abstract class GroupTree<K, V>
{
	/**
	 * Keys that the comparator calls equal share one list.
	 */
	private final TreeMap<K, ArrayList<V>> mDataTree;

	public GroupTree(Comparator<K> comparator)
	{
		mDataTree = new TreeMap<>(comparator);
	}

	/**
	 * The live map, not a copy; changes made through it bypass the removal of empty keys.
	 */
	public TreeMap<K, ArrayList<V>> getDataTree()
	{
		return mDataTree;
	}

	public void put(K key, V value)
	{
		// The list is made on the first value for a key; equal values are kept twice.
		ArrayList<V> list = mDataTree.get(key);
		if (list == null)
		{
			list = new ArrayList<>();
			mDataTree.put(key, list);
		}
		list.add(value);
	}

	public void put(K key, ArrayList<V> values)
	{
		// An empty list adds no key.
		for (V value : values)
		{
			put(key, value);
		}
	}

	/** Takes the value out of the key's list; a key left with no values goes too. */
	public void remove(K key, V value)
	{
		ArrayList<V> list = mDataTree.get(key);
		if (list != null)
		{
			// Removes the first element equal to value; an absent key or value changes nothing.
			list.remove(value);
			if (list.isEmpty())
			{
				mDataTree.remove(key);
			}
		}
	}

	public void clear()
	{
		mDataTree.clear();
	}

	/** Sorts the values of every key. */
	public void sort(Comparator<V> comparator)
	{
		for (ArrayList<V> list : mDataTree.values())
		{
			Collections.sort(list, comparator);
		}
	}

	/** The key of the index's section, or null when there is no such section. */
	public K getKeyByGroupIndex(GroupIndex index)
	{
		Map.Entry<K, ArrayList<V>> entry = entry(index.header);
		return entry != null ? entry.getKey() : null;
	}

	/** The value at the index's row, or null for a header or a missing row. */
	public V getValueByGroupIndex(GroupIndex index)
	{
		Map.Entry<K, ArrayList<V>> entry = entry(index.header);
		if (entry == null || index.index < 0 || index.index >= entry.getValue().size())
		{
			return null;
		}
		return entry.getValue().get(index.index);
	}

	private Map.Entry<K, ArrayList<V>> entry(int section)
	{
		// Walks the entries in key order until the rank matches, so the cost grows with section; a
		// rank at or past the key count gives null.
		if (section < 0)
		{
			return null;
		}
		Iterator<Map.Entry<K, ArrayList<V>>> it = mDataTree.entrySet().iterator();
		for (int i = 0; it.hasNext(); i++)
		{
			Map.Entry<K, ArrayList<V>> entry = it.next();
			if (i == section)
			{
				return entry;
			}
		}
		return null;
	}
}
