/*
 * Built like ReplyMessageList: one shared instance, sInstance, whose onLogout changes nothing when
 * the session ends.
 */
package com.velvivex.itofoolibrary.interlocution.reply.verified;

/**
 * A per-session list that the session's end resets. Nothing in this program fills it, so it
 * holds no state of its own.
 */
public class ReplyVerifiedMessageList
{
	public static final ReplyVerifiedMessageList sInstance = new ReplyVerifiedMessageList();
	
	public void onLogout()
	{
		// nothing is kept for the session
	}
}
