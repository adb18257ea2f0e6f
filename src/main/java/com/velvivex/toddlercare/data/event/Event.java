/*
 * Maps each event category to its display data (icon, colour and title resource ids) and builds
 * the text shown for an event. Raw server data enters through getEventTypeByInfo, which turns a
 * type string and JSON payload into one of the shared ET_ constants, or stored numbers come back
 * through getEventTypeByNumber. getEventObjectByTypeNonNull then looks that constant up in the
 * single sInstance map, and getAttributeDescriptionString joins the coloured primary title with a
 * secondary title read from the JSON. Events whose "event_version" is newer than the version this
 * app knows get an upgrade prompt instead of their real details.
 */
package com.velvivex.toddlercare.data.event;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map itself is the lookup table: the constructor fills it with one EventObject per ET_
 * constant. EventType does not override equals or hashCode, so keys match by identity, and only
 * the shared ET_ instances find their entry.
 */
public class Event extends HashMap<Event.EventType, Event.EventObject> {

    /**
     * Identifies one event category by a numeric code (_Number, used in switches and by
     * getEventTypeByNumber) and a server type string (_EvType). Two separately built instances
     * with equal fields are still different map keys.
     */
    public static class EventType {

        public final int _Number;
        public final String _EvType;

        public EventType(int type, String evType) {
            _Number = type;
            _EvType = evType;
        }

    }

    /**
     * All six attendance kinds share the type string EV_Attendance and differ in _type, the
     * server's attendance sub-code.
     */
    public static class AttendanceType extends EventType {

        /**
         * Server sub-code, 1 to 6 (Attendance_ constants). It is not the same as _Number: arrival
         * has _Number 0 but _type 1.
         */
        public final int _type;

        public AttendanceType(int type, int attendanceType) {
            super(type, EV_Attendance);
            _type = attendanceType;
        }

    }

    /**
     * Display data for one event type. The int fields are Android resource ids (drawable, colour,
     * string), not resolved values.
     */
    public static class EventObject {

        private final EventType mType;
        private final int mIcon;
        private final int mColor;
        private final int mPrimaryTitle;

        public EventObject(EventType type, int icon, int color,
                           int primaryTitle) {
            mType = type;
            mIcon = icon;
            mColor = color;
            mPrimaryTitle = primaryTitle;
        }

        public EventType getType() {
            return mType;
        }

        public int getIcon() {
            return mIcon;
        }

        public int getColor() {
            return mColor;
        }

        public int getPrimaryTitle() {
            return mPrimaryTitle;
        }

        /**
         * Delegates to the static helper so the version check and per-type JSON parsing live in
         * one place.
         */
        public String getSecondaryTitle(Context context, JSONObject json) {
            return Event.getSecondaryTitle(context, mType, json);
        }

    }

    /**
     * Two numbering schemes follow: ENumber_ values (0 to 9, -1 for unknown) are the app's
     * internal type codes, while Attendance_ values (1 to 6) are the codes found in the JSON
     * "type" field of attendance events.
     */
    public static final int ENumber_Attendance_Arrival = 0;
    public static final String EV_Attendance = "attendance";
    public static final int Attendance_Arrival = 1;
    public static final int Attendance_Leave = 2;
    public static final int Attendance_AskForLeave = 3;
    public static final int Attendance_Absence = 4;
    public static final int Attendance_Outing_Leave = 5;
    public static final int Attendance_Outing_Enter = 6;

    public static final int ENumber_Attendance_Leave = 1;

    public static final int ENumber_Attendance_AskForLeave = 2;
    public static final int ENumber_Attendance_Absence = 3;
    public static final int ENumber_Attendance_OutLeave = 4;
    public static final int ENumber_Attendance_OutEnter = 5;
    public static final String EV_Broadcast = "broadcast";
    public static final int ENumber_Broadcast = 6;
    public static final String EV_Poll = "poll";
    public static final int ENumber_Poll = 7;
    public static final String EV_Remark = "remark";
    public static final int ENumber_Remark = 8;
    public static final String EV_Health = "health";
    public static final int ENumber_Health = 9;
    /**
     * ET_Unknown is the fallback for unrecognised input. Its map entry shows a "needs update"
     * title.
     */
    public static final String EV_Unknown = "";
    public static final int ENumber_Unknown = -1;
    /**
     * These constants are the only instances the map and the switch statements are meant to see,
     * and callers compare types by them.
     */
    public static final EventType ET_Attendance_Arrival = new AttendanceType(
            ENumber_Attendance_Arrival, Attendance_Arrival);
    public static final EventType ET_Attendance_Leave = new AttendanceType(
            ENumber_Attendance_Leave, Attendance_Leave);
    public static final EventType ET_Attendance_AskForLeave = new AttendanceType(
            ENumber_Attendance_AskForLeave, Attendance_AskForLeave);
    public static final EventType ET_Attendance_Absence = new AttendanceType(
            ENumber_Attendance_Absence,
            Attendance_Absence);
    public static final EventType ET_Attendance_OutLeave = new AttendanceType(
            ENumber_Attendance_OutLeave,
            Attendance_Outing_Leave);
    public static final EventType ET_Attendance_OutEnter = new AttendanceType(
            ENumber_Attendance_OutEnter,
            Attendance_Outing_Enter);
    public static final EventType ET_Broadcast = new EventType(ENumber_Broadcast,
            EV_Broadcast);
    public static final EventType ET_Poll = new EventType(ENumber_Poll, EV_Poll);
    public static final EventType ET_Remark = new EventType(ENumber_Remark,
            EV_Remark);
    public static final EventType ET_Health = new EventType(ENumber_Health,
            EV_Health);
    public static final EventType ET_Unknown = new EventType(ENumber_Unknown,
            EV_Unknown);
    /**
     * Must stay declared after every ET_ constant. Static fields initialise in textual order, and
     * the constructor reads those constants, so moving this line up would store null keys.
     */
    public static final Event sInstance = new Event();

    /**
     * Version per event type that this app build understands. Types without an entry count as
     * version 0.
     */
    private final Map<EventType, Integer> eventVersionMap = new HashMap<EventType, Integer>();

    /**
     * Type matching ignores case. For attendance, the JSON "type" field chooses the subtype, with
     * 0 passed as the fallback. A null argument or an unmatched value returns ET_Unknown.
     */
    public static EventType getEventTypeByInfo(String type, JSONObject json) {
        if (type != null && json != null) {
            if (EV_Attendance.equalsIgnoreCase(type)) {
                // Example: type "Attendance" with {"type":2} returns ET_Attendance_Leave, whose
                // _Number is 1. {"type":7} matches no case, breaks out of the if chain and ends at
                // ET_Unknown.
                switch (Network.parseIntValue(json, "type", 0)) {
                    case 1:
                        return ET_Attendance_Arrival;
                    case 2:
                        return ET_Attendance_Leave;
                    case 3:
                        return ET_Attendance_AskForLeave;
                    case 4:
                        return ET_Attendance_Absence;
                    case 5:
                        return ET_Attendance_OutLeave;
                    case 6:
                        return ET_Attendance_OutEnter;
                }
            } else if (EV_Broadcast.equalsIgnoreCase(type)) {
                return ET_Broadcast;
            } else if (EV_Poll.equalsIgnoreCase(type)) {
                return ET_Poll;
            } else if (EV_Remark.equalsIgnoreCase(type)) {
                return ET_Remark;
            } else if (EV_Health.equalsIgnoreCase(type)) {
                return ET_Health;
            }
        }
        return ET_Unknown;
    }

    /**
     * Inverse of _Number: maps the internal code back to the shared constant. Any code outside 0
     * to 9 gives ET_Unknown.
     */
    public static EventType getEventTypeByNumber(int type) {
        switch (type) {
            case ENumber_Attendance_Arrival:
                return ET_Attendance_Arrival;
            case ENumber_Attendance_Leave:
                return ET_Attendance_Leave;
            case ENumber_Attendance_AskForLeave:
                return ET_Attendance_AskForLeave;
            case ENumber_Attendance_Absence:
                return ET_Attendance_Absence;
            case ENumber_Attendance_OutLeave:
                return ET_Attendance_OutLeave;
            case ENumber_Attendance_OutEnter:
                return ET_Attendance_OutEnter;
            case ENumber_Broadcast:
                return ET_Broadcast;
            case ENumber_Poll:
                return ET_Poll;
            case ENumber_Remark:
                return ET_Remark;
            case ENumber_Health:
                return ET_Health;
        }
        return ET_Unknown;
    }

    /**
     * Registers one EventObject for each of the 11 ET_ constants, including ET_Unknown, so
     * getEventObjectByTypeNonNull always has a fallback entry. Both outing kinds share one colour.
     */
    public Event() {
        final EventObject[] eos = {
                new EventObject(ET_Attendance_Arrival, R.drawable.arrival_s,
                        R.color.toddler_event_color_attendance_arrival,
                        R.string.toddler_event_attendance_arrival),
                new EventObject(ET_Attendance_Leave, R.drawable.leave_s,
                        R.color.toddler_event_color_attendance_leave,
                        R.string.toddler_event_attendance_leave),
                new EventObject(ET_Attendance_AskForLeave, R.drawable.askleave_s,
                        R.color.toddler_event_color_attendance_askforleave,
                        R.string.toddler_event_attendance_askforleave),
                new EventObject(ET_Attendance_Absence, R.drawable.absence_s,
                        R.color.toddler_event_color_attendance_absence,
                        R.string.toddler_event_attendance_absence),
                new EventObject(ET_Attendance_OutLeave,
                        R.drawable.leavekindergarten_s,
                        R.color.toddler_event_color_attendance_out,
                        R.string.toddler_event_attendance_out_leave),
                new EventObject(ET_Attendance_OutEnter,
                        R.drawable.enterkindergarten_s,
                        R.color.toddler_event_color_attendance_out,
                        R.string.toddler_event_attendance_out_enter),
                new EventObject(ET_Broadcast, R.drawable.broadcast_s,
                        R.color.toddler_event_color_broadcast,
                        R.string.toddler_event_broadcast),
                new EventObject(ET_Poll, R.drawable.survey_s,
                        R.color.toddler_event_color_poll,
                        R.string.toddler_event_poll),
                new EventObject(ET_Remark, R.drawable.remark_s,
                        R.color.toddler_event_color_remark,
                        R.string.toddler_event_remark),
                new EventObject(ET_Health, R.drawable.health_s,
                        R.color.event_color_health, R.string.event_health),
                new EventObject(ET_Unknown, R.drawable.unknown_s,
                        R.color.event_color_unknown,
                        R.string.event_app_needupdate)};
        for (EventObject eo : eos) {
            put(eo.getType(), eo);
        }

        // The version map must be filled here, before any isOldEventVersion call. The field
        // initialiser has already created the empty map by this point.
        initEventVersionMap();
    }

    /**
     * Falls back to the ET_Unknown entry for null or unregistered types, so callers can
     * dereference the result directly.
     */
    public static EventObject getEventObjectByTypeNonNull(EventType type) {
        if (type != null) {
            EventObject eo = sInstance.get(type);
            if (eo != null) {
                return eo;
            }
        }
        return sInstance.get(ET_Unknown);
    }

    public static int getEventImageDrawable(EventType type) {
        return getEventObjectByTypeNonNull(type).getIcon();
    }

    /**
     * Builds "primary secondary" with only the primary part coloured in the type's colour.
     * Example: primary "Leave" plus secondary "2h15m" gives "Leave 2h15m", with the span covering
     * indices 0 to 5.
     */
    public static CharSequence getAttributeDescriptionString(Context context,
                                                          EventType type,
                                                          JSONObject json) {
        EventObject eo = getEventObjectByTypeNonNull(type);
        String primaryTitle = context.getString(eo.getPrimaryTitle());
        String secondaryTitle = eo.getSecondaryTitle(context, json);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        // Null or empty secondary text gives just the primary title, with no trailing space.
        if (TextUtils.isEmpty(secondaryTitle)) {
            spannableStringBuilder.append(primaryTitle);
        } else {
            spannableStringBuilder.append(primaryTitle + " " + secondaryTitle);
        }
        // The span end is the primary title's length, so the appended secondary text stays
        // uncoloured. INCLUSIVE_EXCLUSIVE makes text inserted at the start take the colour, but
        // text at the end does not.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(context
                .getResources().getColor(eo.getColor())), 0, primaryTitle
                .length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Colours the first occurrence of target inside source. resid is a colour resource id resolved
     * through the context's resources.
     */
    public static SpannableStringBuilder getForegroundColorSpanString(
            Context context, String source, String target, int resid) {
        SpannableStringBuilder s = new SpannableStringBuilder(source);
        int index = source.indexOf(target);
        s.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                resid)), index, index + target.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Flattens line breaks to spaces so multi-line content fits a single-line label. "a\r\nb"
     * becomes "a  b" with two spaces, and null passes through.
     */
    public static String getShowString(String s) {
        if (s == null) {
            return null;
        }
        return s.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Returns the type-specific detail text, or null when the type has none. The version check
     * comes first, so an event newer than this app shows the upgrade prompt whatever its type.
     */
    private static String getSecondaryTitle(Context context, EventType type,
                                            JSONObject json) {

        if (sInstance.isOldEventVersion(type, json)) {
            return context.getString(R.string.event_upgrade_app);
        }

        // Null turns into ET_Unknown so the switch can read _Number. Unknown matches no case and
        // returns null.
        if (type == null) {
            type = ET_Unknown;
        }
        switch (type._Number) {
            // Reads the nested "event" object. The symptom flag chooses the base text, and each
            // entry of the "temperature" array adds its own "temperature" string, defaulting to
            // "36.5" when missing.
            case ENumber_Health: {
                JSONObject taggedEv = Network.parseJSONObjectValue(
                        json,
                        "event");
                String bodyStatus;
                if (Network.parseBooleanExValue(taggedEv, "hassymptom",
                        false)) {
                    bodyStatus = context
                            .getString(R.string.toddler_event_health_symptom_has);
                } else {
                    bodyStatus = context
                            .getString(R.string.toddler_event_health_symptom_no);
                }
                JSONArray jsonArray = Network.parseJSONArrayValue(taggedEv,
                        "temperature");
                if (jsonArray != null && jsonArray.length() > 0) {
                    String temp = "";
                    // Readings are joined with commas and each one is formatted to one decimal
                    // with ℃. For example, readings 37 and 38.5 append "(37.0℃,38.5℃)" after the
                    // symptom text. An empty or missing array adds nothing.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String t = Network.parseStringValue(
                                jsonArray.optJSONObject(i), "temperature",
                                "36.5");
                        temp += (i == 0 ? "" : ",")
                                + String.format("%.1f℃", Double.valueOf(t));
                    }
                    bodyStatus += "(" + temp + ")";
                }
                return bodyStatus;
            }
            // "schoolTime" holds minutes, split into hours and minutes for the format string.
            // Example: 135 gives 2 and 15. Without the key, no detail is shown.
            case ENumber_Attendance_Leave:
                if (json.has("schoolTime")) {
                    final int schoolTime = Network.parseIntValue(json,
                            "schoolTime", 0);
                    int hour = schoolTime / 60;
                    int minute = schoolTime % 60;
                    return String.format(context.getString(R.string
                            .toddler_school_time_attendance), hour, minute);
                }
                return null;
            // Same minute split as for leave, but formatted with the outing string.
            case ENumber_Attendance_OutEnter:
                if (json.has("schoolTime")) {
                    final int schoolTime = Network.parseIntValue(json,
                            "schoolTime", 0);
                    int hour = schoolTime / 60;
                    int minute = schoolTime % 60;
                    return String.format(context.getString(R.string
                            .toddler_school_time_outing), hour, minute);
                }
                return null;
            // Polls show their "subject", flattened to one line.
            case ENumber_Poll:
                return getShowString(Network.parseStringValue(json,
                        "subject", null));
            // Broadcast falls through on purpose and uses remark's "content" field.
            case ENumber_Broadcast:

            case ENumber_Remark:
                return getShowString(Network.parseStringValue(json,
                        "content", null));
            // Ask-for-leave falls through on purpose and shares absence's reason logic.
            case ENumber_Attendance_AskForLeave:

            case ENumber_Attendance_Absence: {
                String reason = null;
                if (json.has("sub_type")) {
                    final int askForLeaveType =
                            Network.parseIntValue(json,
                                    "sub_type",
                                    0);
                    // Sub-type 0 and any unlisted value both map to the "other" reason.
                    switch (askForLeaveType) {
                        default:
                        case 0:
                            reason = context
                                    .getString(R.string.event_askleave_other);
                            break;
                        case 2:
                            reason = context
                                    .getString(R.string.event_askleave_personal);
                            break;
                        case 1:
                            reason = context
                                    .getString(R.string.event_askleave_sick);
                            break;
                        case 3:
                            reason = context
                                    .getString(R.string.event_askleave_public);
                            break;
                        case 4:
                            reason = context
                                    .getString(R.string.event_askleave_special);
                            break;
                        case 5:
                            reason = context
                                    .getString(R.string.event_askleave_compensate);
                            break;
                    }
                }
                // A non-empty "remark" is appended after a colon, or stands alone when there was
                // no sub_type. Example: sub_type 1 with remark "fever" gives the sick-reason text
                // followed by ":fever". With neither key present, null is returned.
                if (json.has("remark")) {
                    final String remark = Network.parseStringValue(json,
                            "remark", null);
                    if (!TextUtils.isEmpty(remark)) {
                        reason = reason == null ? remark : reason + ":" + remark;
                    }
                }
                return reason;
            }
        }
        return null;
    }

    /**
     * 学校时间
     */
    public static JSONObject getSchoolTimeObject(final long schoolTime,
                                                 final String old) {

        // Parses the old JSON text and adds or overwrites "schoolTime". On invalid JSON it logs
        // and returns null, so callers must handle null.
        try {
            JSONObject schoolTimeObject = new JSONObject(old);
            schoolTimeObject.put("schoolTime", schoolTime);
            return schoolTimeObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each time is truncated to whole minutes before subtracting, so 10:00:59 to 10:01:00 counts
     * as 1 minute. The result is negative when info2 sorts before info1.
     */
    public static long getDurationMinutesBetween(ToddlerEvInfo info1,
                                                 ToddlerEvInfo info2) {
        return info2.getSortTime().getTimeInMillis() / 60000
                - info1.getSortTime().getTimeInMillis() / 60000;
    }

    /**
     * Returns 0 for types with no registered version.
     */
    public int getEventVersion(EventType eventType) {
        Integer eventVersion = this.eventVersionMap.get(eventType);
        if (eventVersion == null) {
            return 0;
        }
        return eventVersion;
    }

    /**
     * Only ask-for-leave, absence and health carry versions. All other types stay at 0.
     */
    private void initEventVersionMap() {
        this.eventVersionMap.put(ET_Attendance_AskForLeave,
                EventVersion.EV_AskForLeave);
        this.eventVersionMap.put(ET_Attendance_Absence,
                EventVersion.EV_Absence);
        this.eventVersionMap.put(ET_Health, EventVersion.EV_Health);
    }

    /**
     * True when the payload declares a newer version than this app knows. Example: "event_version"
     * 2 against a known 1 is old. A missing field reads as 0 and is never old. Any positive
     * version on an unregistered type counts as old.
     */
    public boolean isOldEventVersion(EventType eventType, JSONObject jsonObject) {
        return Network.parseIntValue(jsonObject, "event_version", 0) > getEventVersion(eventType);
    }

}
