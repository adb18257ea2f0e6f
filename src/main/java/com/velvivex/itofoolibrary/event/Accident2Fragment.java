/*
 * Adds "immediacy" to a newly created accident event, on top of what AccidentFragment builds.
 * Events opened from existing data come back unchanged.
 */
package com.velvivex.itofoolibrary.event;

import com.velvivex.itofoolibrary.data.EventInformation;

import org.json.JSONException;

/**
 * An accident record. A new one also says whether the guardians are told at once (immediacy 1) or
 * with the day's events (0); the app asks when the unit sends events at a set time.
 */
public class Accident2Fragment extends AccidentFragment {
	protected int immediacy = 0;

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		// A null mEventInfo marks a new event; a null _event means there is nothing to extend.
		if (mEventInfo == null && info._event != null) {
			try {
				info._event.put("immediacy", immediacy);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return info;
	}
}
