/*
 * Section keys for ExpandTypedAdapter, which reads isExpand to decide the row count.
 */
package com.velvivex.itofoolibrary.grouplist.expand;

/** A section key that can be opened and closed. */
public interface Expandable
{
	boolean isExpand();

	void toggle();
}
