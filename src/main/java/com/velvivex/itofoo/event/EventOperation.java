/*
 * Answers permission questions about events by combining three inputs, none of them cached: the
 * current user's KeeperPermission (looked up by the network user id on every call), the
 * unit-manager flag, and the authorization-expiry flag, both from ToddlerCareService. A null
 * permission record means allowed everywhere it is checked. canDelete and canEditable apply expiry
 * first, then draft status, then type permission and ownership, and canEditable adds the 72-hour
 * age limit.
 */
package com.velvivex.itofoo.event;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;

import java.util.GregorianCalendar;

/**
 * What the signed-in user may do with child events. A staff member is bound by the permission
 * record of the unit (KeeperPermission); a user without a record is not restricted. Unit managers
 * (as the app tells through ToddlerCareService) act on every event of the unit. While the
 * community's authorization has expired, no event is deleted or edited.
 */
public class EventOperation
{
	/** A draft is kept on the server with tag -3 until it is sent. */
	private static final int TAG_DRAFT = -3;
	/**
	 * Written in seconds because checkOver72Hour compares it with an elapsed time it has already
	 * divided down to seconds: 72 × 3600 = 259200.
	 */
	private static final long SECONDS_72_HOURS = 72L * 3600;

	private static KeeperPermission selfPermission()
	{
		return KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
	}

	private static ToddlerCareService app()
	{
		return AppRouter.get().service(ToddlerCareService.class);
	}

	private static boolean isSelfUnitManager()
	{
		return app().isUnitManager();
	}

	private static boolean isAuthExpired()
	{
		// Short-circuits, so the guardian-care app never asks the service and is never treated as
		// expired.
		return !BaseApplication.sharedApplication().isApplicationGuardianCare() && app().isAuthExpired();
	}

	/** Whether the user may record (and change) events of the type, or of an entry group. */
	public static boolean checkEventPermission(int type)
	{
		KeeperPermission permission = selfPermission();
		// Looks up the permission record again on each call, so a changed staff list takes effect
		// right away.
		return permission == null || permission.isEventEntryEnable(type);
	}

	/** Whether the user may open events of the type; unit managers see every type. */
	public static boolean checkEventSeePermission(int type)
	{
		return isSelfUnitManager() || checkEventPermission(type);
	}

	/** Whether the user may open the question-and-answer topics. */
	public static boolean checkInterlocutionPermission()
	{
		KeeperPermission permission = selfPermission();
		return permission == null || permission.isInterlocutionEnable();
	}

	/** Whether the user may start topics and reply in them. */
	public static boolean checkInterlocutionReply()
	{
		KeeperPermission permission = selfPermission();
		return permission == null || permission.isInterlocutionReplyEnable();
	}

	/** Whether the user may review (audit) the children's daily events. */
	public static boolean isSelfHasAuditPermission()
	{
		// Managers return before the permission lookup, so a record that denies auditing does not
		// apply to them.
		if(isSelfUnitManager())
			return true;
		KeeperPermission permission = selfPermission();
		return permission == null || permission.isEventAuditEnable();
	}

	/** More than 72 hours ago; a missing time never is. */
	public static boolean checkOver72Hour(GregorianCalendar time)
	{
		if(time == null)
			return false;
		// Integer division drops the milliseconds. A time in the future gives a negative value and
		// so is never over the limit.
		long seconds = (System.currentTimeMillis() - time.getTimeInMillis()) / 1000;
		// Strictly greater: an event exactly 72 hours old (259200 s) is not over, while one 73
		// hours old (262800 s) is.
		return seconds > SECONDS_72_HOURS;
	}

	/** The event was created more than 72 hours ago (a draft or unsent event has no created time). */
	public static boolean isOver72Hour(EventInformation info)
	{
		return info != null && checkOver72Hour(info._createTime);
	}

	public static boolean isDraft(EventInformation info)
	{
		return info != null && info._tag == TAG_DRAFT;
	}

	/** An event sent to several children at once carries their shared "key". */
	public static boolean isKeyEvent(EventInformation info)
	{
		// Only the presence of "key" counts; its value is not read.
		return info != null && info._event != null && info._event.has("key");
	}

	/** Not sent yet, or recorded by the user. */
	private static boolean isSelfEvent(EventInformation info)
	{
		return info._eventId <= 0 || info._userId == Network.getInstance().getUserId();
	}

	/**
	 * Not while the authorization has expired. Drafts can always be deleted. Otherwise the user
	 * needs the permission for the type and must have recorded the event, unless a unit manager.
	 * The age of the event is left to the caller: past 72 hours a delete becomes a delete request.
	 */
	public static boolean canDelete(EventInformation info)
	{
		// Expiry is checked before the draft test, so even drafts cannot be deleted while the
		// authorization has expired.
		if(info == null || isAuthExpired())
			return false;
		if(isDraft(info))
			return true;
		if(!checkEventPermission(info._type))
			return false;
		// Managers may delete other users' events, but only for types their own permission allows,
		// since the type check comes first.
		return isSelfUnitManager() || isSelfEvent(info);
	}

	/** As canDelete, and an event older than 72 hours is no longer edited. */
	public static boolean canEditable(EventInformation info)
	{
		if(info == null || isAuthExpired())
			return false;
		if(isDraft(info))
			return true;
		// canDelete repeats the null, expiry and draft checks. For example, the user's own sent
		// event created 80 hours ago passes canDelete but fails here.
		return canDelete(info) && !isOver72Hour(info);
	}

	/** The types a guardian sends to the unit for a teacher to confirm. */
	public static boolean isGuardianAuthType(int type)
	{
		// Compares against the int codes from getEvent(), because EventInformation stores its type
		// as an int.
		return type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()
				|| type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION.getEvent()
				|| type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()
				|| type == ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent()
				|| type == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent();
	}

	/**
	 * Whether a shared event is marked as shared by the guardian; authorizations always come from
	 * the guardian and carry no mark.
	 */
	public static boolean canShowShared(EventInformation info)
	{
		// A null info is never shown as shared.
		return info != null && !isGuardianAuthType(info._type);
	}
}
