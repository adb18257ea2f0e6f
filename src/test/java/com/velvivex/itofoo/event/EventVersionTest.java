/*
 * Calls Event.sInstance.isOldEventVersion on small event JSON objects, the same check the event
 * list makes before opening an event. It returns true only when the event's "event_version" is
 * above the version this app knows for its type.
 */
package com.velvivex.itofoo.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvivex.itofoo.protocol.ItofooProtocol;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An event stored by a newer app is hidden behind "update the app"; others are shown. Asked as the
 * event list asks it before opening an event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventVersionTest {
    /**
     * Leaves "event_version" out entirely when version is null, so the absent-field case is tested
     * too.
     */
    private static JSONObject event(ItofooProtocol.BabyEvent type, Integer version) throws Exception {
        JSONObject event = new JSONObject().put("type", type.getEvent());
        return version == null ? event : event.put("event_version", version);
    }

    @Test
    public void onlyAVersionAboveTheKnownOneIsNewer() throws Exception {
        // Known version v reads as false, and v+1 reads as true.
        int known = EventVersion.EV_QUESTIONNAIRE_V2;
        assertFalse(Event.sInstance.isOldEventVersion(event(ItofooProtocol.BabyEvent.QUESTIONNAIRE, known)));
        assertTrue(Event.sInstance.isOldEventVersion(event(ItofooProtocol.BabyEvent.QUESTIONNAIRE, known + 1)));
        // An event with no "event_version" field is not treated as newer.
        assertFalse(Event.sInstance.isOldEventVersion(event(ItofooProtocol.BabyEvent.TEMPERATURE, null)));
        // a type without a version of its own knows version 0
        assertTrue(Event.sInstance.isOldEventVersion(event(ItofooProtocol.BabyEvent.SLEEP, 1)));
        // A null event is never treated as newer.
        assertFalse(Event.sInstance.isOldEventVersion(null));
    }
}
