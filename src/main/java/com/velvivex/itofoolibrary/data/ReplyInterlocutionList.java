/*
 * Offers one shared instance through getInstance so that session reset code can call onLogout on
 * it; that call changes nothing.
 */
package com.velvivex.itofoolibrary.data;

/**
 * A per-session list that the session's end resets. Nothing in this program fills it, so it
 * holds no state of its own.
 */
public class ReplyInterlocutionList
{
	private static final ReplyInterlocutionList sInstance = new ReplyInterlocutionList();
	
	public static ReplyInterlocutionList getInstance()
	{
		return sInstance;
	}
	
	public void onLogout()
	{
		// nothing is kept for the session
	}
}
