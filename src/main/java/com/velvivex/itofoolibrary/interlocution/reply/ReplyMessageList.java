/*
 * Exposes one shared instance, sInstance. Its onLogout does nothing but keeps a hook for callers
 * at the end of a session.
 */
package com.velvivex.itofoolibrary.interlocution.reply;

/**
 * A per-session list that the session's end resets. Nothing in this program fills it, so it
 * holds no state of its own.
 */
public class ReplyMessageList
{
	public static final ReplyMessageList sInstance = new ReplyMessageList();
	
	public void onLogout()
	{
		// nothing is kept for the session
	}
}
