/*
 * Wraps one permission object and answers yes/no questions by reading that JSON on every call
 * rather than copying fields out. KeeperList builds it from a query answer or from saved settings,
 * and saves toJSONObject back. The held JSON is therefore both the live data and what gets stored.
 */
package com.velvivex.itofoolibrary.data;

import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * What one staff member may do, as QUERYKEEPERPERMISSION returns it:
 * {"userid", "events":{"<event type>":0|1}, "editcalendar", "assistantattendance",
 *  "babybasicinfo", "communitypersonalchatgroup", "contactguardian", "contactinfo",
 *  "guestmanager", "interlocution", "interlocutionreply", "interlocutionreplyaudit", "eventaudit",
 *  "medicinenofeed"} (1/0).
 * Only an explicit 0 turns off an event type; a missing flag keeps its default.
 */
public class KeeperPermission
{
	final int mUserId;
	private final JSONObject mJson;
	
	KeeperPermission(JSONObject json)
	{
		// A null argument gives an empty object, so every flag then answers its default and
		// mUserId is 0.
		mJson = (null != json) ? json : new JSONObject();
		mUserId = Network.parseIntValue(mJson, "userid", 0);
	}
	
	JSONObject toJSONObject()
	{
		// Hands out the held object itself, so changing it changes this permission too.
		return mJson;
	}
	
	private boolean flag(String key, boolean def)
	{
		return Network.parseBooleanExValue(mJson, key, def);
	}
	
	public boolean isEventEntryEnable(int eventType)
	{
		JSONObject events = Network.parseJSONObjectValue(mJson, "events");
		// Without an "events" object every type is allowed. For example, events {"2":0} blocks
		// type 2 but allows type 3, whose key is absent.
		return null == events || Network.parseBooleanExValue(events, String.valueOf(eventType), true);
	}
	
	public boolean isEditCalendarEnable()
	{
		return flag("editcalendar", true);
	}
	
	public boolean isAssistantAttendanceEnable()
	{
		return flag("assistantattendance", true);
	}
	
	public boolean isBabyBasicInfoEnable()
	{
		return flag("babybasicinfo", true);
	}
	
	public boolean isCommunityPersonalChatGroupEnable()
	{
		return flag("communitypersonalchatgroup", true);
	}
	
	public boolean isContactGuardianEnable()
	{
		return flag("contactguardian", true);
	}
	
	public boolean isContactInfoEnable()
	{
		return flag("contactinfo", true);
	}
	
	public boolean isGuestManagerEnable()
	{
		// This flag, like eventaudit, interlocutionreplyaudit and medicinenofeed, defaults to off
		// and needs an explicit 1.
		return flag("guestmanager", false);
	}
	
	public boolean isInterlocutionEnable()
	{
		return flag("interlocution", true);
	}
	
	public boolean isInterlocutionReplyEnable()
	{
		return flag("interlocutionreply", true);
	}
	
	public boolean isEventAuditEnable()
	{
		return flag("eventaudit", false);
	}
	
	public boolean isInterlocutionReplyNeedsAudit()
	{
		return flag("interlocutionreplyaudit", false);
	}
	
	public boolean isMedicineNoFeedEnable()
	{
		return flag("medicinenofeed", false);
	}
}
