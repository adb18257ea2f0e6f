/*
 * Always hosts VideoViewFragment, whatever class the intent names; arguments arrive as in
 * BaseReflectActivity.
 */
package com.velvivex.itofoolibrary;

import com.velvivex.itofoolibrary.video.VideoViewFragment;

/** Hosts the video of an event; the extra "args" holds the fragment's arguments. */
public class ViewVideoActivity extends BaseReflectActivity
{
	@Override
	protected String getFragmentClassName()
	{
		return VideoViewFragment.class.getName();
	}
}
