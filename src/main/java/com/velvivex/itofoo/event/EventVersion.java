/*
 * Records the highest event_version this app understands for each versioned type code, in a table
 * that the static block fills when the class loads. isNewerThanApp compares a stored event against
 * that table, and Event.isOldEventVersion calls it to decide on the update note.
 */
package com.velvivex.itofoo.event;

import android.util.SparseIntArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;

import org.json.JSONObject;

/**
 * The versions of the child event formats this app knows.
 * Each EV_xxx is the version an event of that type is stored with ("event_version"; ask-for-leave
 * keeps its own "version", default 1). An event stored with a higher version than the one this app
 * knows was made by a newer app: it is not shown, and the user is asked to update the app.
 */
public class EventVersion
{
	/** Ask-for-leave with start and end times (V1 had dates only). */
	public static final int EV_ASK_FOR_LEAVE_V2 = 2;
	public static final int EV_TEMPERATURE = 1;
	public static final int EV_DIAPER = 1;
	public static final int EV_MEDICINE_AUTH_V2 = 1;
	public static final int EV_PICKUP_AUTH = 1;
	public static final int EV_QUESTIONNAIRE_V2 = 2;
	public static final int EV_REPORT = 1;
	public static final int EV_BROADCAST = 2;

	/**
	 * Keyed by BabyEvent.getEvent() codes. A type code missing from the table reads as version 0.
	 */
	private static final SparseIntArray sVersions = new SparseIntArray();

	static
	{
		sVersions.put(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent(), EV_TEMPERATURE);
		sVersions.put(ItofooProtocol.BabyEvent.DIAPER.getEvent(), EV_DIAPER);
		sVersions.put(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent(), EV_MEDICINE_AUTH_V2);
		sVersions.put(ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent(), EV_PICKUP_AUTH);
		sVersions.put(ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent(), EV_QUESTIONNAIRE_V2);
		sVersions.put(ItofooProtocol.BabyEvent.REPORT.getEvent(), EV_REPORT);
		sVersions.put(ItofooProtocol.BabyEvent.BROADCAST.getEvent(), EV_BROADCAST);
	}

	/**
	 * True when the event (its "type" and "event_version") was stored in a newer format than this
	 * app knows. Types without a version here know version 0; a missing event_version is 0, so it
	 * is never newer; an equal version is shown.
	 */
	static boolean isNewerThanApp(JSONObject event)
	{
		if(event == null)
			return false;
		int type = event.optInt("type", 0);
		// For example, a BROADCAST event with event_version 3 gives 3 > 2, so it is newer. With
		// event_version 2 it is not newer. An unlisted type with event_version 1 gives 1 > 0, so
		// it is newer.
		return event.optInt("event_version", 0) > sVersions.get(type, 0);
	}
}
