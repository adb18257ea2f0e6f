/*
 * Checks static helpers the event screens and uploads depend on: clock formatting in a calendar's
 * own zone, UTC conversion, calendar-day comparison, file extensions, media document URIs and the
 * repeated-click guard. Each test calls the helpers directly and checks their results. Only the
 * first test changes JVM-wide state, the default time zone, and it puts that back afterwards.
 */
package com.velvivex.itofoolibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Date, time-zone and file rules that the event screens and uploads rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimeAndFileRulesTest {

    @Test
    public void medicineTimeShowsTheClockOfItsOwnZone() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // The default zone is set far from Tokyo, so a formatter that used the JVM default
            // instead of the calendar's own zone would print a different clock.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            GregorianCalendar tokyo = new GregorianCalendar(TimeZone.getTimeZone("Asia/Tokyo"));
            tokyo.set(2024, Calendar.MARCH, 5, 8, 5, 0);
            assertEquals("08:05", TimezoneUtility.formatHourMinuteString(tokyo));
            // the same moment seen as UTC is 23:05 of the day before
            GregorianCalendar utc = CalendarUtility.getUtcTime(tokyo);
            // getUtcTime keeps the instant and changes only the zone. Tokyo is UTC+9, so 08:05 on
            // 5 March minus nine hours is 23:05 on 4 March.
            assertEquals(tokyo.getTimeInMillis(), utc.getTimeInMillis());
            assertEquals("23:05", TimezoneUtility.formatHourMinuteString(utc));
            assertEquals(4, utc.get(Calendar.DAY_OF_MONTH));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when an
            // assertion fails, and later tests keep the zone they started with.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void todayAndSameDayCompareTheCalendarDate() {
        GregorianCalendar now = new GregorianCalendar();
        assertTrue(CalendarUtility.isToday(now));
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertFalse(CalendarUtility.isToday(yesterday));
        assertFalse(CalendarUtility.isToday(CalendarUtility.getTomorrow()));

        // 00:01 and 23:59 are the two ends of one date. The next check keeps month and day but
        // changes the year, so the year must count too.
        GregorianCalendar morning = new GregorianCalendar(2024, Calendar.MAY, 2, 0, 1);
        GregorianCalendar night = new GregorianCalendar(2024, Calendar.MAY, 2, 23, 59);
        assertTrue(CalendarUtility.isSameDay(morning, night));
        assertFalse(CalendarUtility.isSameDay(morning, new GregorianCalendar(2025, Calendar.MAY, 2)));
    }

    @Test
    public void fileExtensionComesFromTheLastName() {
        assertEquals("png", StorageUtility.getFileExt("/data/sign/2024.05/sign.png"));
        // Only the last path segment decides: the dot in the a.b directory, the 2.5 in the query
        // and the fragment are all ignored.
        assertEquals("jpg", StorageUtility.getFileExt("https://host/photo/a.b/c.jpg?size=2.5#x"));
        // A dot in a directory name gives no extension, and a name that only starts with a dot has
        // none either.
        assertEquals("", StorageUtility.getFileExt("/data/dir.d/noext"));
        assertEquals("", StorageUtility.getFileExt(".hidden"));
    }

    @Test
    public void pickedMediaDocumentBecomesMediaStoreUri() {
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/video%3A12");
        // The percent-encoded document id video%3A12 decodes to video:12, which selects the
        // external video table and row 12.
        assertEquals("content://media/external/video/media/12", MediaStoreUtility.converUri(picked).toString());
        Uri other = Uri.parse("content://media/external/video/media/7");
        // assertSame: a URI from any other authority comes back as the very same instance, not as
        // a rebuilt copy.
        assertSame(other, MediaStoreUtility.converUri(other));
    }

    @Test
    public void quickRepeatClickIsDropped() {
        // The helper keeps its last-click time between calls, so a second call straight after the
        // first counts as too quick.
        assertTrue(FastClickUtility.isFastClick());
        assertFalse(FastClickUtility.isFastClick());
    }
}
