/*
 * Wraps one chat message received as a JSON object and reads its fields on demand through private
 * static helpers keyed by JSON names, so nothing is cached except the object itself. On top of
 * that it keeps client-only send state: a negative local id drawn from a static counter shared by
 * all instances, a state/error-code pair, and a lazily built JPEG upload form object whose source
 * is the message content string. The date helpers compare created times by calendar day and build
 * a display string that omits the date for messages created today.
 */
package com.velvivex.toddlercare.data.interlocution;

import android.content.Context;
import android.text.format.DateFormat;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class InterlocutionMessage {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_SEND_ERR = 2;
    /**
     * Shared by every instance and only ever decremented, so local ids come out as -1, -2, -3 and
     * so on, and never repeat within a process.
     */
    public static int sLocalMessageIdentity = 0;

    public JSONObject _data;
    public Network.FormPhotoObject formPhotoObject;

    public int localId;
    public int state;
    public int errCode;

    /**
     * A new message always starts in STATE_NORMAL with errCode 0, whatever the JSON holds.
     */
    public InterlocutionMessage(JSONObject data) {
        this._data = data;
        setStateNormal();
    }

    public int getId() {
        return getId(_data);
    }

    public boolean isMessageSelf() {
        return isMessageSelf(_data);
    }

    public String getContentType() {
        return getContentType(_data);
    }

    public String getContent() {
        return getContent(_data);
    }

    public GregorianCalendar getCreatedTime() {
        return getCreatedTime(_data);
    }

    public int getUserId() {
        return getCreatorId(_data);
    }

    public boolean isDeleted() {
        // optInt yields 0 when "flag" is missing, so a message without a flag reads as not
        // deleted.
        return getFlag(_data) == 1;
    }

    public void generateLocalId() {
        // Pre-decrement: the first call yields -1 and the second -2; resetLocalId puts 0 back,
        // outside that negative range.
        localId = --sLocalMessageIdentity;
    }

    public void resetLocalId() {
        this.localId = 0;
    }

    public void setStateNormal() {
        state = STATE_NORMAL;
        errCode = 0;
    }

    public void setStateSending() {
        state = STATE_SENDING;
        errCode = 0;
    }

    public void setStateSendErr(int errCode) {
        state = STATE_SEND_ERR;
        this.errCode = errCode;
    }

    /**
     * Built once and cached: a later call returns the same object even with a different name,
     * until releaseFormPhotoObject clears it. The content string is read at first creation, and a
     * name "a" gives part name "a" and file name "a.jpg".
     */
    public Network.FormPhotoObject createFormPhotoObject(final String name) {
        if (formPhotoObject == null) {
            formPhotoObject = new Network.FormPhotoObject(getContent()) {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getFileName() {
                    return name + ".jpg";
                }

                @Override
                public String getMimeType() {
                    return Mime.MIME_IMAGE_JPEG.getMimeType();
                }
            };
        }

        return formPhotoObject;
    }

    /**
     * Does nothing until createFormPhotoObject has run.
     */
    public void copyFormPhotoTo(final String path) {
        if (formPhotoObject != null) {
            formPhotoObject.copyTo(path);
        }
    }

    public void releaseFormPhotoObject() {
        formPhotoObject = null;
    }

    /**
     * A missing or non-numeric id reads as 0.
     */
    private static int getId(JSONObject message) {
        return message.optInt("id");
    }

    private static boolean isMessageSelf(JSONObject message) {
        // Compares against the user id held by the Network singleton; a missing creator_id reads
        // as 0.
        return Network.getInstance().getUserId() == message.optInt("creator_id");
    }

    private static String getContentType(JSONObject message) {
        return message.optString("content_type");
    }

    private static String getContent(JSONObject message) {
        return message.optString("content");
    }

    private static GregorianCalendar getCreatedTime(JSONObject message) {
        return BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(message, "created_time"));
    }

    private static int getCreatorId(JSONObject message) {
        return message.optInt("creator_id");
    }

    private static int getFlag(JSONObject message) {
        return message.optInt("flag");
    }

    public boolean isOver72Hours() {
        // The JSON is parsed again on each getCreatedTime call; a message without a usable time
        // counts as not over 72 hours.
        if (getCreatedTime() != null) {
            return EventOperation.checkOver72Hour(getCreatedTime());
        } else {
            return false;
        }
    }

    // Date comparator
    public boolean isSameDay(InterlocutionMessage message) {
        // Both messages need a created time, because the static isSameDay reads fields from both
        // calendars without a null check.
        return isSameDay(getCreatedTime(), message.getCreatedTime());
    }

    public boolean isToday() {
        final GregorianCalendar today = new GregorianCalendar();
        final GregorianCalendar time = getCreatedTime();
        return isSameDay(time, today);
    }

    /**
     * Yields the time alone for today's messages and the medium date, a space and the time
     * otherwise; no parseable created time gives an empty string.
     */
    public String formatDateTimeString(Context context) {
        final GregorianCalendar time = getCreatedTime();

        if (time == null) {
            return "";
        }

        String fullDateTimeString;
        // time is non-null here, so isToday (which parses the time again) gets a valid calendar.
        if (!isToday()) {
            String medDate = DateFormat.getMediumDateFormat(context).format(time
                    .getTime());
            fullDateTimeString = medDate + " ";
        } else {
            fullDateTimeString = "";
        }

        String medTime = DateFormat.getTimeFormat(context).format(time
                .getTime());

        fullDateTimeString += medTime;

        return fullDateTimeString;
    }

    /**
     * Only year, month and day-of-month are compared, so 00:05 and 23:55 on the same day match.
     */
    private static boolean isSameDay(GregorianCalendar date1, GregorianCalendar date2) {
        if (date1.get(GregorianCalendar.YEAR) == date2.get(GregorianCalendar.YEAR) &&
                date1.get(GregorianCalendar.MONTH) == date2.get(GregorianCalendar.MONTH) &&
                date1.get(GregorianCalendar.DAY_OF_MONTH) == date2.get(GregorianCalendar.DAY_OF_MONTH)) {
            return true;
        } else {
            return false;
        }
    }
}
