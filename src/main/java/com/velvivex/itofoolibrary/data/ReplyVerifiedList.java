/*
 * Exposes one shared instance whose onLogout is called at session end and changes nothing.
 */
package com.velvivex.itofoolibrary.data;

/**
 * A per-session list that the session's end resets. Nothing in this program fills it, so it
 * holds no state of its own.
 */
public class ReplyVerifiedList
{
	public static final ReplyVerifiedList sInstance = new ReplyVerifiedList();
	
	public void onLogout()
	{
		// nothing is kept for the session
	}
}
