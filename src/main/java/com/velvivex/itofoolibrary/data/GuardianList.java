/*
 * Provides one shared instance whose onLogout has nothing to clear.
 */
package com.velvivex.itofoolibrary.data;

/**
 * A per-session list that the session's end resets. Nothing in this program fills it, so it
 * holds no state of its own.
 */
public class GuardianList
{
	private static final GuardianList sInstance = new GuardianList();
	
	public static GuardianList getInstance()
	{
		return sInstance;
	}
	
	public void onLogout()
	{
		// nothing is kept for the session
	}
}
