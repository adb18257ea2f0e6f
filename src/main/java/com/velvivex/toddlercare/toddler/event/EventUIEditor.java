/*
 * Maps each event type to the fragment class that edits it; EventBaseFragment.createEventUI uses
 * this table to choose the screen to instantiate.
 */
package com.velvivex.toddlercare.toddler.event;

import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;

import java.util.HashMap;

/**
 * Several attendance types share AttendanceFragment, so one class may appear under more than one
 * key.
 */
public class EventUIEditor extends HashMap<Event.EventType, Class<?>>{
	
	public EventUIEditor(){
		put(Event.ET_Attendance_Arrival, AttendanceFragment.class);
		put(Event.ET_Attendance_Leave, AttendanceFragment.class);
		put(Event.ET_Attendance_AskForLeave, AskForLeaveFragment.class);
		put(Event.ET_Attendance_Absence, AbsenceFragment.class);
		put(Event.ET_Attendance_OutLeave, AttendanceFragment.class);
		put(Event.ET_Attendance_OutEnter, AttendanceFragment.class);
		
		put(Event.ET_Broadcast, BroadcastFragment.class);
		put(Event.ET_Poll, PollFragment.class);
		put(Event.ET_Remark, RemarkFragment.class);
		
		put(Event.ET_Health, HealthGuestFragment.class);
	}
	
	/**
	 * Lookup goes by type only and evInfo is not consulted. A type with no entry returns null.
	 */
	public Class getEventClass(Event.EventType et, ToddlerEvInfo evInfo){
		return (Class) get(et);
	}

}
