/*
 * Listens to the state changes of a pull-to-refresh view and plays a sound through
 * SoundPlayManager for two of the states. Every other state plays nothing.
 */
package com.velvivex.itofoo.sound;

import android.content.Context;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Sounds for a pull-to-refresh list: a click when the pull is far enough to refresh on release,
 * and the open sound when the refresh starts.
 */
public class SoundPullEventListenerEx<V extends View> implements PullToRefreshBase.OnPullEventListener<V>
{
	public SoundPullEventListenerEx(Context context)
	{
	}

	@Override
	public void onPullEvent(PullToRefreshBase<V> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction)
	{
		// Both sounds go through the shared sInstance, so they use the same tone generator.
		if(state == PullToRefreshBase.State.RELEASE_TO_REFRESH)
			SoundPlayManager.sInstance.playSound(SoundPlayManager.SOUND_CLICK);
		else if(state == PullToRefreshBase.State.REFRESHING)
			SoundPlayManager.sInstance.playSound(SoundPlayManager.SOUND_OPEN);
	}
}
