/*
 * Checks the diary and pickup reminders in the running app against the in-process server held in
 * mServer. Events are either written straight into the server's store through keepEvent or entered
 * in the event editor. Each test then reads a list's rows as one string and checks the order,
 * count and child of what is shown. Every store write or read that must not overlap a server
 * answer runs inside synchronized on mServer.getStore(). daysAgo and dayTitle build the times and
 * the day headers, so each day's section can be found by its position in the text.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListFragment;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.toolbox.MamiCallFragment;
import com.velvivex.toddlercare.toolbox.ToolboxFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A child's diary, batch events, arrival and leave, and the pickup reminders, as a teacher of Bunny Class. */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest extends ProgramJobs {
    /**
     * Baby ids that keepEvent writes into the server's events and that the batch test expects back
     * in each kept event's babyid; they are package-visible rather than private.
     */
    static final int MIA = 101;
    static final int LEO = 102;
    /**
     * The numeric type code of the remark event, written as the type of each seeded remark.
     */
    private static final int REMARK = ItofooProtocol.BabyEvent.REMARK.getEvent();

    @Test
    public void aChildsDiaryShowsThatChildsEventsByDay() throws Exception {
        // Seeds two remarks for MIA, one today at 10:00 and one yesterday at 10:00, and one for
        // LEO today at 09:00 that MIA's diary must leave out.
        keepEvent(MIA, REMARK, daysAgo(0, 10), new JSONObject().put("content", "today"));
        keepEvent(MIA, REMARK, daysAgo(1, 10), new JSONObject().put("content", "yesterday"));
        keepEvent(LEO, REMARK, daysAgo(0, 9), new JSONObject().put("content", "not Mia's"));
        ListView diary = diaryRows(openDiary("Mia Chen"));

        // Yesterday's header is the last section, so once it is in the rows text the list has been
        // filled past today.
        MainActivityTest.waitFor(() -> rowsText(diary).contains(dayTitle(daysAgo(1, 0))));
        String rows = rowsText(diary);
        String remark = activity().getString(R.string.protocol_event_remark);
        // Positions must run: today's header, a remark label, yesterday's header, then the last
        // remark label, so each remark sits under its own day.
        int today = rows.indexOf(dayTitle(daysAgo(0, 0)));
        int yesterday = rows.indexOf(dayTitle(daysAgo(1, 0)));
        assertTrue(rows, today >= 0 && today < rows.indexOf(remark) && rows.indexOf(remark) < yesterday
                && yesterday < rows.lastIndexOf(remark));
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts every occurrence
        // of the label; for example "x R y R" splits into 3 pieces, giving 2, which also proves
        // LEO's remark is absent.
        assertEquals(rows, 2, rows.split(remark, -1).length - 1);
    }

    @Test
    public void oneEventForTwoChildrenFromTheBatchMenu() {
        logIn("teacher@standin.test", "teacher123");
        ChildrenFragment children = (ChildrenFragment) tabs().getCurrentFragment();
        // The editor is built from this class's child list, so the test waits until that list is
        // loaded and non-null.
        MainActivityTest.waitFor(() -> BabyData.getInstance().getBabiesByClassId(11) != null);
        // A menu item stands behind the licence check; its allowed branch opens the editor for the class's children.
        children.pushZFragment(EventBaseFragment.newInstance("Bunny Class", BabyData.getInstance().getBabiesByClassId(11),
                ItofooProtocol.BabyEvent.REMARK));
        View editor = waitTop(EventBaseFragment.class).requireView();
        ((EditText) editor.findViewById(R.id.editText)).setText("Planted sunflowers");
        // The title bar's text button saves, posting one event for each child given to the editor.
        activity().getTextButton().performClick();

        // Two kept events means one per child; each must carry the typed content, and together
        // they must name both babies.
        MainActivityTest.waitFor(() -> kept("events").size() == 2);
        List<Integer> babies = new ArrayList<>();
        for (JSONObject event : kept("events")) {
            assertEquals("Planted sunflowers", event.optJSONObject("event").optString("content"));
            babies.add(event.optInt("babyid"));
        }
        assertTrue(babies.toString(), babies.contains(MIA) && babies.contains(LEO));
        // Saving also closes the editor, which leaves OnlineFragment on top of the stack.
        MainActivityTest.waitFor(() -> activity().findTopStackZFragment() instanceof OnlineFragment);
    }

    @Test
    public void arrivalAndLeaveFromTheDiarysAlert() {
        BabyEventListFragment diary = openDiary("Mia Chen");
        // Yesterday at hour 0, with minutes and seconds left as they are now.
        GregorianCalendar yesterday = daysAgo(1, 0);
        // The alert stands behind the licence check; its "add" opens the arrival, then the leave, of the day it names.
        for (ItofooProtocol.BabyEvent type : new ItofooProtocol.BabyEvent[] {ItofooProtocol.BabyEvent.ARRIVAL, ItofooProtocol.BabyEvent.LEAVE}) {
            // With no event (null) and yesterday as its day, the editor creates a new event of
            // this type for that day.
            diary.pushZFragment(EventBaseFragment.newInstance(MIA, type, null, yesterday, diary));
            waitTop(EventBaseFragment.class);
            activity().getTextButton().performClick();
            // Waits until the editor has closed back to the diary and the server holds an event of
            // this type; only the day of year of its time is compared.
            MainActivityTest.waitFor(() -> activity().findTopStackZFragment() == diary && keptOf(type.getEvent()) != null);
            GregorianCalendar day = BabyEvent.parseDateTimeValue(keptOf(type.getEvent()).opt("time"));
            assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
        }
        // shownFrom cuts the rows text at yesterday's header, so both labels must appear in that
        // section or a later one.
        ListView rows = diaryRows(diary);
        // Both under that day once the app has heard both answers (the stand-in keeps each before it answers).
        MainActivityTest.waitFor(() -> shownFrom(rows, dayTitle(yesterday)).contains(activity().getString(R.string.protocol_event_arrival))
                && shownFrom(rows, dayTitle(yesterday)).contains(activity().getString(R.string.protocol_event_leave)));
    }

    @Test
    public void anAnsweredAuthorizationLeftBeforeItsReplyIsKnown() throws Exception {
        // Sets the community permit's generalauthreply flag in the server's data before the app
        // reads it.
        synchronized (mServer.getStore()) {
            mServer.getStore().data().getJSONObject("community").getJSONObject("permit").put("generalauthreply", 1);
        }
        // Seeds a general authorization for MIA today at 09:00 with a confirmer object already
        // attached.
        keepEvent(MIA, ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent(), daysAgo(0, 9), new JSONObject()
                .put("content", "Sun cream at noon").put("confirmer", new JSONObject().put("id", 1005).put("name", "Ben Teacher")));
        BabyEventListFragment diary = openDiary("Mia Chen");
        String authorization = activity().getString(R.string.protocol_event_general_authorization);
        // shownRow waits until the authorization's row is in the diary before it is tapped.
        shownRow(diaryRows(diary), authorization);
        // The stand-in answers the query for the authorization's reply only after the teacher has gone back.
        synchronized (mServer.getStore()) {
            // Holding the store's lock here keeps the editor's query waiting until back has been
            // pressed and the main looper drained.
            tapRow(diaryRows(diary), authorization);
            waitTop(EventBaseFragment.class);
            activity().onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        // The second opening must still show the reply-to-guardian section once its answer
        // arrives.
        tapRow(diaryRows(diary), authorization);
        View editor = waitTop(EventBaseFragment.class).requireView();
        MainActivityTest.waitFor(() -> editor.findViewById(R.id.ll_replyToGuardian).getVisibility() == View.VISIBLE);
    }

    /**
     * Returns the rows text from the first occurrence of title to the end, or "" when title is
     * absent, so a contains check fails until that header is shown.
     */
    private static String shownFrom(ListView rows, String title) {
        String text = rowsText(rows);
        return text.contains(title) ? text.substring(text.indexOf(title)) : "";
    }

    @Test
    public void pickupRemindersListTodaysRemindersLatestFirst() throws Exception {
        // Seeds MIA's pickup 5 minutes from now and LEO's 9 minutes from now, both recorded now,
        // plus a LEO reminder recorded yesterday at 17:00 that must not be listed.
        int remind = ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND.getEvent();
        GregorianCalendar soon = new GregorianCalendar();
        soon.add(Calendar.MINUTE, 5);
        GregorianCalendar later = new GregorianCalendar();
        later.add(Calendar.MINUTE, 9);
        keepEvent(MIA, remind, new GregorianCalendar(), new JSONObject().put("pickuptime", BabyEvent.createJSONObject(soon)));
        keepEvent(LEO, remind, new GregorianCalendar(), new JSONObject().put("pickuptime", BabyEvent.createJSONObject(later)));
        keepEvent(LEO, remind, daysAgo(1, 17), new JSONObject().put("pickuptime", BabyEvent.createJSONObject(daysAgo(1, 17))));
        logIn("teacher@standin.test", "teacher123");
        ToolboxFragment toolbox = showTab("toolbox");
        // The tile stands behind the licence check; its allowed branch opens the reminders.
        toolbox.pushZFragment(MamiCallFragment.newInstance());
        ListView list = waitTop(MamiCallFragment.class).requireView().findViewById(R.id.list);

        // Exactly two rows are listed: today's two, without yesterday's.
        MainActivityTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        String rows = rowsText(list);
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // LEO's later pickup must be listed before MIA's, and both times must appear as HH:mm in
        // the default locale.
        assertTrue(rows, rows.indexOf("Leo Wang") < rows.indexOf("Mia Chen")
                && rows.contains(hhmm.format(later.getTime())) && rows.contains(hhmm.format(soon.getTime())));
    }

    /**
     * Formats the full weekday, month name, day and year in the default locale, matching the
     * diary's day headers.
     */
    private static String dayTitle(GregorianCalendar day) {
        return new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(day.getTime());
    }

    /**
     * Subtracting from DAY_OF_MONTH rolls across months, so days=1 on the first of a month gives
     * the previous month's last day; minutes, seconds and milliseconds keep their current values.
     */
    static GregorianCalendar daysAgo(int days, int hour) {
        GregorianCalendar time = new GregorianCalendar();
        time.add(Calendar.DAY_OF_MONTH, -days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        return time;
    }

    /** The newest event of this type that the stand-in keeps, or null. */
    JSONObject keptOf(int type) {
        // Every match overwrites found, so the result is the last match in array order, or null
        // when none matches.
        JSONObject found = null;
        for (JSONObject event : kept("events")) {
            found = event.optInt("type") == type ? event : found;
        }
        return found;
    }

    /** An event recorded earlier (by another teacher's device), kept by the stand-in as its own are. */
    private void keepEvent(int babyId, int type, GregorianCalendar time, JSONObject event) throws Exception {
        // The baby's record must exist in babies, since its name and sex are copied into the
        // event's embedded baby; the event id comes from nextId, and time also fills createtime
        // and modifytime.
        synchronized (mServer.getStore()) {
            JSONObject baby = mServer.getStore().findBy("babies", "babyid", String.valueOf(babyId));
            mServer.getStore().array("events").put(new JSONObject().put("eventid", mServer.getStore().nextId())
                    .put("babyid", babyId).put("type", type).put("time", BabyEvent.createJSONObject(time)).put("event", event)
                    .put("userid", 1005).put("username", "Ben Teacher").put("communityid", 1)
                    .put("createtime", BabyEvent.createJSONObject(time)).put("modifytime", BabyEvent.createJSONObject(time))
                    .put("baby", new JSONObject().put("babyid", babyId).put("babyname", baby.optString("name"))
                            .put("babysex", baby.optString("sex")).put("graduated", 0)));
        }
    }
}
