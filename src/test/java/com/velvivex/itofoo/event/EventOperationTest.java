/*
 * Checks EventOperation's permission and age rules against a running StandInServer. Each test logs
 * in as a teacher or a head and loads that user's permission record into KeeperList, because the
 * checks read from that cache. setUp writes a record that sets the temperature type to 0 for both
 * users and leaves sleep out, which is what makes sleep allowed. tearDown clears the
 * authorization-expired flag, the cached permission and the session, because those singletons
 * would otherwise carry into the next test.
 */
package com.velvivex.itofoo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.chat.TopicsTestApplication;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.standin.StandInServer;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.ToddlerCareServiceImpl;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.StandInLogin;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What a staff member may record, see, edit and delete, by the unit's permission record and the event's age. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicsTestApplication.class)
public class EventOperationTest {
    /**
     * User ids of the teacher and head accounts in the server's store. They must match the
     * accounts the tests log in with.
     */
    private static final int TEACHER = 1001;
    private static final int HEAD = 1002;
    /**
     * Event type numbers from the protocol. They are the keys used in the permission record's
     * "events" object.
     */
    private static final int TEMPERATURE = ItofooProtocol.BabyEvent.TEMPERATURE.getEvent();
    private static final int SLEEP = ItofooProtocol.BabyEvent.SLEEP.getEvent();

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // as the app's application does
        AppRouter.get().setRouterMap(ToddlerCareService.class, new ToddlerCareServiceImpl());
        // Network is initialized only after the server has started and the router map is set.
        Network.initialize(RuntimeEnvironment.getApplication());
        // the unit allows no temperature entries to the teacher and the head
        synchronized (server.getStore()) {
            for (int userId : new int[] {TEACHER, HEAD}) {
                // The record has the shape {"events": {"<temperature number>": 0}}. Sleep has no
                // key, and the assertions show that a missing type counts as allowed.
                Store.put(server.getStore().findUser(userId), "permission",
                        new JSONObject().put("events", new JSONObject().put(String.valueOf(TEMPERATURE), 0)));
            }
        }
    }

    @After
    public void tearDown() {
        // The expired flag lives in a singleton, so a test that sets it true would leak into the
        // next test without this reset.
        CommunityAuthHelper.getInstance().setAuthExpired(false);
        KeeperList.getInstance().onLogout();
        Network.getInstance().logout();
        server.stop();
    }

    /**
     * Logs in, then asks the server for this user's permission record. It idles the looper until
     * the callback has run, because checks made before that would read an empty cache.
     */
    private static void logInAndReadPermission(String account, String password) throws Exception {
        StandInLogin.logIn(account, password);
        final boolean[] read = {false};
        KeeperList.getInstance().queryPermission(Network.getInstance().getUserId(), (requestId, command, result, rc) -> {
            assertEquals(0, rc);
            read[0] = true;
        });
        StandInLogin.idleUntil(() -> read[0]);
    }

    /**
     * Builds an event created hoursAgo hours before now. Any negative hoursAgo leaves _createTime
     * null, as for an event never sent. For example, 71 gives a creation time 71 hours back.
     */
    private static EventInformation event(int type, int eventId, int userId, int hoursAgo) {
        EventInformation info = new EventInformation();
        info._type = type;
        info._eventId = eventId;
        info._userId = userId;
        if (hoursAgo >= 0) {
            info._createTime = new GregorianCalendar();
            info._createTime.add(Calendar.HOUR_OF_DAY, -hoursAgo);
        }
        return info;
    }

    @Test
    public void permissionRecordLimitsEntryAndUnitManagersSeeAndDeleteEveryonesEvents() throws Exception {
        logInAndReadPermission("teacher@standin.test", "teacher123");
        // The teacher may not record a temperature but may record sleep, and the 0 in the record
        // also hides temperature events from her.
        assertFalse(EventOperation.checkEventPermission(TEMPERATURE));
        assertTrue(EventOperation.checkEventPermission(SLEEP));
        assertFalse(EventOperation.checkEventSeePermission(TEMPERATURE));
        assertFalse(EventOperation.canDelete(event(TEMPERATURE, 5, TEACHER, 1)));
        assertTrue(EventOperation.canDelete(event(SLEEP, 6, TEACHER, 1)));
        // Event 7 was written by HEAD, so the teacher may not delete someone else's sleep entry.
        assertFalse(EventOperation.canDelete(event(SLEEP, 7, HEAD, 1)));
        // a draft is the writer's own, whatever the record says
        EventInformation draft = event(TEMPERATURE, 8, TEACHER, 100);
        // Tag -3 marks a draft. The draft stays editable even though it is 100 hours old and of a
        // type the record forbids.
        draft._tag = -3;
        assertTrue(EventOperation.isDraft(draft));
        assertTrue(EventOperation.canEditable(draft));

        // Logs out first so that the next permission read is the head's own record.
        Network.getInstance().logout();
        logInAndReadPermission("head@standin.test", "head123");
        assertFalse(EventOperation.checkEventPermission(TEMPERATURE));
        // The head still may not record a temperature but, unlike the teacher, may see it. The
        // head may delete the teacher's sleep event, but not a temperature event.
        assertTrue(EventOperation.checkEventSeePermission(TEMPERATURE));
        assertTrue(EventOperation.canDelete(event(SLEEP, 7, TEACHER, 1)));
        assertFalse(EventOperation.canDelete(event(TEMPERATURE, 5, TEACHER, 1)));
    }

    @Test
    public void editingStopsAfter72HoursAndNothingChangesWhileTheAuthorizationHasExpired() throws Exception {
        logInAndReadPermission("teacher@standin.test", "teacher123");
        // 71 hours is just inside the 72-hour edit window and 73 is just past it.
        EventInformation recent = event(SLEEP, 9, TEACHER, 71);
        EventInformation old = event(SLEEP, 10, TEACHER, 73);
        // Event id -1 with no creation time stands for an event not yet sent, and it can always be
        // edited here.
        EventInformation unsent = event(SLEEP, -1, 0, -1);
        assertTrue(EventOperation.canEditable(recent));
        assertFalse(EventOperation.isOver72Hour(recent));
        assertTrue(EventOperation.isOver72Hour(old));
        assertFalse(EventOperation.canEditable(old));
        // An old event can no longer be edited but can still be deleted.
        assertTrue(EventOperation.canDelete(old));
        assertTrue(EventOperation.canEditable(unsent));

        // Once the authorization has expired, no draft or sent event can be edited or deleted.
        CommunityAuthHelper.getInstance().setAuthExpired(true);
        EventInformation draft = event(SLEEP, 11, TEACHER, 1);
        draft._tag = -3;
        assertFalse(EventOperation.canEditable(draft));
        assertFalse(EventOperation.canDelete(draft));
        assertFalse(EventOperation.canDelete(recent));
    }
}
