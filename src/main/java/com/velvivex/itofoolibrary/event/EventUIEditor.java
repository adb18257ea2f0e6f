/*
 * Lookup from event type to editor class, read through getEventClass and isEventTypeRegistered.
 */
package com.velvivex.itofoolibrary.event;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.EventInformation;

import java.util.HashMap;

/**
 * Maps each child event type to the fragment class that edits it. The application fills it (see
 * BaseApplication.registerEventCreator); the classes are created by reflection, so each needs a
 * public no-argument constructor and must extend EventBaseFragment.
 */
public class EventUIEditor extends HashMap<ItofooProtocol.BabyEvent, Class<?>> {

	/**
	 * info is not used. Types with no entry return null.
	 */
	public Class getEventClass(ItofooProtocol.BabyEvent type, EventInformation info) {
		// The raw cast returns the stored class as it is.
		return (Class) get(type);
	}

	public boolean isEventTypeRegistered(ItofooProtocol.BabyEvent type) {
		// A null type gives false without looking up the map.
		return type != null && containsKey(type);
	}
}
