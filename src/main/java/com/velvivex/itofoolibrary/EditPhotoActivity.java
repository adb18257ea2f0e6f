/*
 * Always hosts EditPhotoFragment, whatever class the intent names; arguments arrive as in
 * BaseReflectActivity.
 */
package com.velvivex.itofoolibrary;

import com.velvivex.itofoolibrary.event.EditPhotoFragment;

/** Hosts the editor of new photo events; the extra "args" holds the fragment's arguments. */
public class EditPhotoActivity extends BaseReflectActivity
{
	@Override
	protected String getFragmentClassName()
	{
		return EditPhotoFragment.class.getName();
	}
}
