/*
 * Turns one department entry of a JSON response into a LogInfo with id, name and last time, and
 * formats calendar dates for display through the library's normal date format; parseInfoToData
 * fills the fields, and the two static formatters are separate helpers.
 */
package com.velvivex.toddlercare.toolbox.departmentlog.data;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.summary.Utility;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class LogInfo {
    public int departmentId;
    public String departmentName;
    public GregorianCalendar  lastTime;

    public static LogInfo parseInfoToData(JSONObject dataJSONObject)
    {
        LogInfo data = new LogInfo();
        data.departmentId = dataJSONObject.optInt("depid");
        data.departmentName = dataJSONObject.optString("depname");
        data.lastTime = BabyEvent.parseDateTimeValue(dataJSONObject.optJSONObject("lasttime"));
        return data;
    }

    public static String formatDateString(GregorianCalendar dateTime) {
        return Utility.getNormalDateFormatString(dateTime);
    }


    /**
     * With no end date only the start date is shown; otherwise both are joined as start, " ~ ",
     * then end.
     */
    public static String formatStartEndDateString(GregorianCalendar start, GregorianCalendar end) {
        if (end == null)
        {
            return formatDateString(start);
        }
        return formatDateString(start) + " ~ " + formatDateString(end);
    }
}
