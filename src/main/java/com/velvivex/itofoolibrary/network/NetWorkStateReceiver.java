/*
 * Bridges the platform connectivity broadcast to a single NetWorkStateListener. registerReceiver
 * and unregisterReceiver keep a registered flag, so repeated calls do not register twice or
 * unregister a receiver that is not registered. onReceive asks Network for the current state
 * rather than reading the broadcast's extras.
 */
package com.velvivex.itofoolibrary.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Tells one listener when the network opens or closes, while registered with an activity.
 */
public class NetWorkStateReceiver extends BroadcastReceiver
{
	private NetWorkStateListener mListener;
	private boolean mRegistered;

	public void registerReceiver(FragmentActivity activity, NetWorkStateListener listener)
	{
		mListener = listener;
		// A second call only swaps the listener; the receiver stays registered once with the first
		// activity.
		if (!mRegistered)
		{
			activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mRegistered = true;
		}
	}

	public void unregisterReceiver(FragmentActivity activity)
	{
		if (mRegistered)
		{
			activity.unregisterReceiver(this);
			mRegistered = false;
		}
		// The listener is dropped even when nothing was registered, so a late broadcast is
		// ignored.
		mListener = null;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts arriving after unregisterReceiver, or with another action, are ignored.
		if (mListener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			return;
		}
		// Reads the active network at this moment; without a context from Network.initialize this
		// is always true.
		if (Network.isNetworkConnected())
		{
			mListener.onNetWorkOpen();
		}
		else
		{
			mListener.onNetWorkClose();
		}
	}
}
