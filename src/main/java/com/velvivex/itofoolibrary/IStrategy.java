/*
 * Lets each app built on the library supply its own permissions and actions. Shared code such as
 * ChatFragment asks it through BaseApplication.getStrategy, for example whether a reply may be
 * deleted.
 */
package com.velvivex.itofoolibrary;

import android.content.Context;

import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.im.ChatMessage;

import org.json.JSONObject;

/** The rules and actions that differ between the apps built on the library. */
public interface IStrategy
{
	void showBabyProfile(Context context, int userid);

	boolean canDelInterlocution(InterlocutionMsg msg);

	boolean canDelReplyInterlocution(ReplyInterlocution reply);

	boolean canDelGroupInterlocution(ChatMessage message);

	boolean canExportMessageToPDF();

	boolean isEventNotificationEnabled(int type, int category);

	boolean isMapFavorEnabled();

	JSONObject getCommunityDepartments();

	String getCommunityId();
}
