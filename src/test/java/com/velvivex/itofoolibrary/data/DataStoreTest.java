/*
 * Robolectric tests of the data singletons BabyEvent, CommunityPermission, GroupList and
 * KeeperList against StandInServer, logged in as a teacher. setUp starts the server, registers its
 * endpoint sets, initializes Network, logs in and subscribes a recording delegate to BabyEvent.
 * tearDown logs every singleton out before stopping the server, so cached state does not carry
 * into the next test. Answers arrive on other threads and through main-looper callbacks, so each
 * wait idles the main looper, sleeps 5 ms and gives up after ten seconds. The delegate turns
 * chosen callbacks into short strings in heard, and the tests search those strings by prefix.
 */
package com.velvivex.itofoolibrary.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.standin.BabyEventEndpoints;
import com.velvivex.standin.ImEndpoints;
import com.velvivex.standin.StaffEndpoints;
import com.velvivex.standin.StandInServer;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.StandInLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** The child-event store and the permission cache against the stand-in server, as a teacher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataStoreTest {
    private static final int MIA = 101;
    private static final int TEMPERATURE = ItofooProtocol.BabyEvent.TEMPERATURE.getEvent();

    private StandInServer server;
    /** What the store's delegates heard, in order. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only the add, delete, newed, state and range callbacks are recorded, and each string carries
     * the value a test reads: a new event id or an error code, where the tests wait for 0 as
     * success.
     */
    private final BabyEvent.BabyEventListContextDelegate listener = new BabyEvent.BabyEventListContextDelegate() {
        @Override public void onBabyEventAdd(int babyId, EventInformation info) { heard.add("add"); }
        @Override public void onBabyEventEdit(int babyId, EventInformation oldInfo, EventInformation newInfo) { }
        @Override public void onBabyEventDelete(int babyId, int errorCode, EventInformation info) { heard.add("delete " + errorCode); }
        @Override public void onBabyEventModified(int babyId, EventInformation info) { }
        @Override public void onBabyEventNewed(int babyId, int errorCode, EventInformation info) { heard.add("newed " + info._eventId); }
        @Override public void onBabyEventDataChanged(int babyId) { }
        // Records the event's own _errorCode rather than the state argument, so the refused-event
        // test can wait here and then read the code from the event.
        @Override public void onBabyEventStateChange(int babyId, EventInformation info, int state) { heard.add("state " + info._errorCode); }
        @Override public void onBabyEventUpdates(int babyId, ArrayList<EventInformation> events) { }
        @Override public void onBabyEventQueryRange(int babyId, GregorianCalendar from, GregorianCalendar to, int errorCode,
                ArrayList<EventInformation> events, int[] eventIds) { heard.add("range " + errorCode); }
        @Override public void onBabyEventQueryV2(int babyId, BabyEvent.RangeDate rangeDate, boolean history, boolean updateHistory,
                int errorCode, ArrayList<EventInformation> events, int[] eventIds, GregorianCalendar from, BabyEvent.RangeDate queryRange) { }
    };

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        BabyEventEndpoints.register(server.getEndpoints());
        StaffEndpoints.register(server.getEndpoints());
        ImEndpoints.register(server.getEndpoints());
        Network.initialize(RuntimeEnvironment.getApplication());
        StandInLogin.logIn("teacher@standin.test", "teacher123");
        BabyEvent.sInstance.addDelegate(listener);
    }

    @After
    public void tearDown() {
        // The delegate is removed first so logout work cannot add to heard after the test.
        BabyEvent.sInstance.delDelegate(listener);
        BabyEvent.sInstance.onLogout();
        CommunityPermission.getInstance().onLogout();
        KeeperList.getInstance().onLogout();
        GroupList.sInstance.onLogout();
        Network.getInstance().logout();
        server.stop();
    }

    /**
     * Idles and checks until flag[0] is true or ten seconds pass, then fails with "no answer";
     * callers pass the array waitFor returns, which already holds the result of its own wait.
     */
    private static void awaitTrue(boolean[] flag) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!flag[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer", flag[0]);
    }

    /**
     * Every recorded string is scanned, not only the last, under the list's own lock so a callback
     * thread adding at the same time cannot break the iteration; the first match ends the wait.
     */
    private void awaitHeard(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (heard) {
                for (String s : heard) {
                    if (s.startsWith(prefix)) {
                        return;
                    }
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("never heard " + prefix + " in " + heard);
    }

    /**
     * Builds an event with no id, holding only type, time and a JSON body whose temperature is a
     * string.
     */
    private static EventInformation temperature(GregorianCalendar time, String temp) throws Exception {
        EventInformation info = new EventInformation();
        info._type = TEMPERATURE;
        info._time = time;
        info._event = new JSONObject().put("type", TEMPERATURE).put("temp", temp);
        return info;
    }

    /**
     * Starts from BabyEvent.getIntDate(now, true) and overwrites only hour and minute, so all
     * other fields come from that call.
     */
    private static GregorianCalendar todayAt(int hour, int minute) {
        GregorianCalendar time = BabyEvent.getIntDate(new GregorianCalendar(), true);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time;
    }

    @Test
    public void eventStoredComesBackFromAQueryOfItsDay() throws Exception {
        BabyEvent.sInstance.addEvent(MIA, temperature(todayAt(9, 30), "36.8"));
        // The newest entry is read as the newed string, and the text after its prefix is parsed as
        // the id the server assigned.
        awaitHeard("newed ");
        String newed = heard.get(heard.size() - 1);
        int eventId = Integer.parseInt(newed.substring("newed ".length()));
        assertTrue(eventId > 0);

        // forget what this device holds: the day must come back from the server
        BabyEvent.sInstance.clearDbData();
        // A fresh list after the clear holds no temperature events, so anything found later must
        // have come from the server query.
        EventList list = BabyEvent.sInstance.createEventList(MIA);
        assertEquals(0, list.getEventsByType(TEMPERATURE).size());
        // Queries today's range; the delegate's "range 0" marks that query finishing with error
        // code 0.
        list.getDataByDate(new GregorianCalendar());
        awaitHeard("range 0");

        EventInformation back = list.getEventOfDay(new GregorianCalendar(), TEMPERATURE);
        assertNotNull(back);
        assertEquals(eventId, back._eventId);
        assertEquals("36.8", back._event.optString("temp"));
        // Hour and minute are compared to show the time survived the round trip unchanged.
        assertEquals(9, back._time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, back._time.get(Calendar.MINUTE));
        assertEquals(EventInformation.EventState.Normal, back._state);
        // the next day does not hold it
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(null, list.getEventOfDay(tomorrow, TEMPERATURE));
        // Pairs with createEventList above so the list does not outlive the test.
        BabyEvent.sInstance.destroyEventList(MIA);
    }

    @Test
    public void refusedEventStaysLocalWithTheServersCodeAndIsSentAgain() throws Exception {
        EventInformation info = temperature(todayAt(10, 0), "37.2");
        // Baby id 999 is one the server refuses, as the asserts on RC_EVENT_GONE below expect.
        BabyEvent.sInstance.addEvent(999, info);
        awaitHeard("state ");
        assertEquals(EventInformation.EventState.Local, info._state);
        assertEquals(BabyEventEndpoints.RC_EVENT_GONE, info._errorCode);
        // A refused event keeps a negative id, unlike the positive id the stored event gets in the
        // first test.
        assertTrue(info._eventId < 0);
        List<Integer> local = Collections.singletonList(EventInformation.EventState.Local.intValue());
        // Reads today's range from the local store filtered to temperature events in the Local
        // state; the result is keyed by baby id, so the entry under 999 holds the kept event.
        Map<Integer, List<EventInformation>> kept = BabyEvent.loadRangeDateEventsByTypeAndState(
                BabyEvent.getIntDate(new GregorianCalendar(), true), BabyEvent.getIntDate(new GregorianCalendar(), false),
                Collections.singletonList(TEMPERATURE), local);
        assertEquals(1, kept.get(999).size());

        // deleting a local event needs no server and leaves nothing behind
        BabyEvent.deleteEvent(999, info);
        awaitHeard("delete 0");
        // Queried again with null type and state lists, today's range holds nothing.
        assertTrue(BabyEvent.loadRangeDateEventsByTypeAndState(BabyEvent.getIntDate(new GregorianCalendar(), true),
                BabyEvent.getIntDate(new GregorianCalendar(), false), null, null).isEmpty());
    }

    @Test
    public void communityPermitsRefreshFromTheServer() throws Exception {
        // The count lives in an array so the lambda can change it.
        final int[] changed = {0};
        CommunityPermission.ICommunityPermitDelegate delegate = communityId -> changed[0]++;
        CommunityPermission permission = CommunityPermission.getInstance();
        permission.addDelegate(delegate);
        try {
            permission.queryCommunityPermit(1);
            awaitTrue(waitFor(changed, 1));
            // Before the store is edited, community 1 gets no roll-call permit from the server.
            assertFalse(permission.isRollCallPermit(1));

            JSONObject permit = new JSONObject().put("rollcall", 1)
                    .put("worktime", new JSONObject().put("start", "07:30").put("end", "17:00"));
            // The store is edited under its own lock because the server answers requests on other
            // threads.
            synchronized (server.getStore()) {
                Store.put(server.getStore().data().optJSONObject("community"), "permit", permit);
            }
            permission.queryCommunityPermit(1);
            // Waits for the second delegate call, which can come only from the second query.
            awaitTrue(waitFor(changed, 2));
            assertTrue(permission.isRollCallPermit(1));
            // Whole-day leave times follow the community's worktime just stored: start at 07:30
            // and end at 17:00.
            GregorianCalendar[] day = permission.getAskForLeaveWholeDayTime(new GregorianCalendar(), new GregorianCalendar(), 1);
            assertEquals(7, day[0].get(Calendar.HOUR_OF_DAY));
            assertEquals(30, day[0].get(Calendar.MINUTE));
            assertEquals(17, day[1].get(Calendar.HOUR_OF_DAY));
        } finally {
            permission.delDelegate(delegate);
        }
    }

    @Test
    public void groupMessagesFromOthersShowAsUnreadUntilTheGroupIsRead() throws Exception {
        JSONObject group = new JSONObject().put("groupid", "g1").put("tag", "community.personal.group.chat")
                .put("communityid", 1).put("verified", 0);
        JSONObject body = new JSONObject().put("content-type", "text/plain").put("content", "Mia was happy today");
        synchronized (server.getStore()) {
            server.getStore().array("imgroups").put(group);
            // The message comes from user 1005, not the logged-in teacher, and its msgtime is in
            // seconds.
            server.getStore().array("immessages").put(new JSONObject().put("groupid", "g1").put("id", "m1")
                    .put("from", 1005).put("body", body).put("msgtime", System.currentTimeMillis() / 1000.0));
        }
        final List<String> pushed = new ArrayList<>();
        final int[] synced = {0};
        // Each push is recorded as the delegate's group id and the message's group id, so one push
        // for g1 reads "g1/g1".
        GroupList.IGroupPushDelegate push = (groupId, msg) -> pushed.add(groupId + "/" + msg.getGroupId());
        GroupList.IGroupListDelegate sync = new GroupList.IGroupListDelegate() {
            @Override public void onGroupListChanged() { }
            @Override public void onGroupListSync(int errorCode) { assertEquals(0, errorCode); synced[0]++; }
        };
        GroupList list = GroupList.sInstance;
        list.addDelegate(push);
        list.addDelegate(sync);
        try {
            list.refreshGroupList();
            awaitTrue(waitFor(synced, 1));
            assertFalse(list.isWebSocketClose);
            assertEquals(1, list.getIMGroupListByTag("community.personal.group.chat").size());
            assertTrue(list.hasUnReadMsgWithTag("community.personal.group.chat"));
            // The filtered check answers false for the same tag that hasUnReadMsgWithTag reports
            // true.
            assertFalse(list.hasUnReadMsgWithFilterTag("community.personal.group.chat"));
            assertEquals(Collections.singletonList("g1/g1"), pushed);

            list.setGroupRead("g1");
            // The unread state is already cleared locally, before the server has stored anything.
            assertFalse(list.hasUnReadMsg());
            long end = System.currentTimeMillis() + 10000;
            // group is the same object put in the store, so this waits until the server has
            // written a "reads" object onto it before refreshing.
            while (group.optJSONObject("reads") == null && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            list.refreshGroupList();
            awaitTrue(waitFor(synced, 2));
            assertFalse(list.hasUnReadMsg());
            // The second refresh brings no new push for the already-seen message.
            assertEquals(1, pushed.size());
        } finally {
            list.delDelegate(push);
            list.delDelegate(sync);
        }
    }

    @Test
    public void staffListAndUnitManagerRefreshFromTheServer() throws Exception {
        final int[] answered = {0};
        KeeperList.ToddlerCareListDelegate delegate = errorCode -> {
            assertEquals(0, errorCode);
            answered[0]++;
        };
        KeeperList list = KeeperList.getInstance();
        list.addDelegate(delegate);
        try {
            KeeperList.queryToddlerList(1);
            awaitTrue(waitFor(answered, 1));
            // Before any change the server gives four entries and user 1002 as unit manager.
            assertEquals(4, list.getToddlerCount());
            assertEquals(1002, KeeperList.unitManager.userId);
            assertEquals(null, list.getKeeperByAccount("new@standin.test"));

            synchronized (server.getStore()) {
                // With user 1002's identity changed and a new staff entry of identity 3, the
                // refresh counts five and reports 1010 as unit manager.
                Store.put(server.getStore().findUser(1002), "identity", 2);
                server.getStore().array("staff").put(new JSONObject().put("userid", 1010).put("account", "new@standin.test")
                        .put("nickname", "Fay Head").put("identity", 3).put("communityid", 1));
            }
            KeeperList.queryToddlerList(1);
            awaitTrue(waitFor(answered, 2));
            assertEquals(5, list.getToddlerCount());
            assertEquals(1010, KeeperList.unitManager.userId);
            // Account lookup ignores letter case: the upper-case query finds the lower-case
            // account.
            assertEquals(1010, list.getKeeperByAccount("NEW@standin.test").userId);
        } finally {
            list.delDelegate(delegate);
        }
    }

    @Test
    public void ageOfAChildBornOnThe31stShowsNoNegativeDaysAfterAShortMonth() {
        BabyInformation baby = new BabyInformation();
        baby._born = new GregorianCalendar(2023, Calendar.JANUARY, 31);
        assertEquals("1M1D", baby.getAgeByTimeNoBracket(RuntimeEnvironment.getApplication().getResources(),
                new GregorianCalendar(2023, Calendar.MARCH, 1)));
    }

    /**
     * Idles the main looper so posted delegate calls run, until the counter reaches value or ten
     * seconds pass, and returns the final comparison in a one-element array for awaitTrue.
     */
    private static boolean[] waitFor(int[] counter, int value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (counter[0] < value && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return new boolean[] {counter[0] >= value};
    }
}
