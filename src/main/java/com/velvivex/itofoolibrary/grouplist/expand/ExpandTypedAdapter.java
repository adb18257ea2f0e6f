/*
 * Hides the rows of closed sections by reporting zero of them.
 */
package com.velvivex.itofoolibrary.grouplist.expand;

import com.velvivex.itofoolibrary.grouplist.GroupTypedAdapter;

import java.util.List;

/** A sectioned list whose sections show their rows only while their key is expanded. */
public abstract class ExpandTypedAdapter<K extends Expandable, V, L extends List<V>> extends GroupTypedAdapter<K, V, L>
{
	@Override
	public int numOfRowsInSection(int section)
	{
		// getCount, the position lookup and getIndexByGroupIndex all use this count, so a toggle
		// changes them on the next call.
		return typedSections.get(section).isExpand() ? super.numOfRowsInSection(section) : 0;
	}

}
