/*
 * Always hosts EditVideoFragment, whatever class the intent names; arguments arrive as in
 * BaseReflectActivity.
 */
package com.velvivex.itofoolibrary;

import com.velvivex.itofoolibrary.event.EditVideoFragment;

/** Hosts the editor of a new video event; the extra "args" holds the fragment's arguments. */
public class EditVideoActivity extends BaseReflectActivity
{
	@Override
	protected String getFragmentClassName()
	{
		return EditVideoFragment.class.getName();
	}
}
