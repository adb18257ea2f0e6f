/*
 * Always hosts ViewPhotoFragment, whatever class the intent names; arguments arrive as in
 * BaseReflectActivity.
 */
package com.velvivex.itofoolibrary;

import com.velvivex.itofoolibrary.event.ViewPhotoFragment;

/** Hosts the photos of an event; the extra "args" holds the fragment's arguments. */
public class ViewPhotoActivity extends BaseReflectActivity
{
	@Override
	protected String getFragmentClassName()
	{
		return ViewPhotoFragment.class.getName();
	}
}
