/*
 * Feeds attendance URLs straight to NFCParse.parseAttendanceType and checks the parsed community
 * and type. Numeric types are kept, with isTypeAvailable separating accepted values from others.
 * The word outing gives the ToddlerAttendanceOuting subtype with type 5. A missing, non-numeric or
 * zero community gives null.
 */
package com.velvivex.toddlercare.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The staff-attendance NFC URL that MainActivity.handleNfc hands to NFCParse. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NFCParseTest {
    private static final String BASE = "https://unit.example/teacher/attendance/add/";

    @Test
    public void attendanceUrlGivesCommunityAndType() {
        NFCParse.ToddlerAttendanceType t = NFCParse.parseAttendanceType(BASE + "?community=12&type=3");
        assertEquals(12, t._community);
        assertEquals(3, t._type);
        assertTrue(t.isTypeAvailable());
        // Type 1 parses but is not available. A non-numeric type still returns an object, just one
        // whose type is not available, unlike a bad community, which returns null.
        assertFalse(NFCParse.parseAttendanceType(BASE + "?community=12&type=1").isTypeAvailable());
        assertFalse(NFCParse.parseAttendanceType(BASE + "?community=12&type=x").isTypeAvailable());
    }

    @Test
    public void outingUrlIsTypeFive() {
        NFCParse.ToddlerAttendanceType t = NFCParse.parseAttendanceType(BASE + "?community=7&type=outing");
        assertTrue(t instanceof NFCParse.ToddlerAttendanceOuting);
        assertEquals(5, t._type);
        assertTrue(t.isTypeAvailable());
    }

    @Test
    public void missingOrBadCommunityIsRefused() {
        assertNull(NFCParse.parseAttendanceType(BASE + "?type=3"));
        assertNull(NFCParse.parseAttendanceType(BASE + "?community=abc&type=3"));
        assertNull(NFCParse.parseAttendanceType(BASE + "?community=0&type=3"));
    }
}
