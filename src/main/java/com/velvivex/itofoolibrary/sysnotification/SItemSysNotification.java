/*
 * Shows the settings row for system notices and keeps its badge in step with SysNotification. The
 * screen registers the row as an unread delegate for the life of its view, and each change redraws
 * the row through refillView, which reads hasUnRead before the base class draws. A tap pushes
 * SysNotificationListFragment onto the fragment's stack.
 */
package com.velvivex.itofoolibrary.sysnotification;

import android.view.View;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;

/**
 * The settings row of the system notices: a badge while some are unread, and a tap opens their
 * list. It hears of unread notices from its screen's onCreateView to its onDestroyView.
 */
public class SItemSysNotification extends ZListView.ZListSingleLineBadgeItem implements SysNotification.IUnReadDelegate
{
	private final ZFragment mFragment;

	public SItemSysNotification(ZFragment fragment)
	{
		super(R.string.sysnotification_title_settings);
		mFragment = fragment;
	}

	public void onCreateView()
	{
		SysNotification.sInstance.addUnReadDelegate(this);
	}

	public void onDestroyView()
	{
		SysNotification.sInstance.delUnReadDelegate(this);
	}

	@Override
	public void onUnReadChanged()
	{
		// The row may not be on screen; then there is nothing to redraw, and the badge is set the
		// next time the list fills the view.
		View row = getItemView();
		if (row != null)
			refillView(row);
	}

	@Override
	public void refillView(View convertView)
	{
		setBadge(SysNotification.sInstance.hasUnRead());
		super.refillView(convertView);
	}

	@Override
	public void onClick()
	{
		mFragment.pushZFragment(SysNotificationListFragment.newInstance());
	}
}
