/*
 * Carries a section number and a row within it between GroupListAdapter, which makes these
 * objects, and GroupTree and the typed adapters, which read them.
 */
package com.velvivex.itofoolibrary.grouplist;

/** A place in a sectioned list: the section (header) and the row in it; row -1 is the section's own header. */
public class GroupIndex
{
	public int header;
	public int index;

	public GroupIndex(int header, int index)
	{
		this.header = header;
		this.index = index;
	}

	public boolean isHeader()
	{
		return index < 0;
	}
}
