/*
 * Always hosts PreviewPhotoFragment; the intent's class extra is ignored.
 */
package com.velvivex.itofoolibrary;

/** Hosts a preview of photos; the extra "args" holds the fragment's arguments. */
public class PreviewPhotoActivity extends BaseReflectActivity
{
	@Override
	protected String getFragmentClassName()
	{
		return PreviewPhotoFragment.class.getName();
	}
}
