/*
 * Two callbacks that NetWorkStateReceiver picks between on each connectivity broadcast, using
 * Network.isNetworkConnected.
 */
package com.velvivex.itofoolibrary.network;

/** Hears the device's network come and go (through NetWorkStateReceiver). */
public interface NetWorkStateListener
{
	void onNetWorkOpen();
	void onNetWorkClose();
}
