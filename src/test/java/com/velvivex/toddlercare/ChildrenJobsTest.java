/*
 * End-to-end Robolectric tests of the children screens, run against the server object mServer
 * inherited from ProgramJobs. Each test seeds the server's store with events, growth records,
 * groups or applications, logs in, drives screens through the activity's fragment stack, views and
 * dialogs, and then waits until the store or the views show the result. The store is also read and
 * written by the server's handlers, so the tests touch it while holding its lock. keepEvent and
 * keptEvents write and read raw event entries, and openDiary, rowOf and tapRow find and tap diary
 * rows by event type.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.CordovaWebActivity;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.children.BabyAllFragment;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListFragment;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.children.PhotoDistributeListFragment;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;
import com.velvivex.toddlercare.data.MedicineRemind;
import com.velvivex.toddlercare.worker.TimeManager;
import com.velvivex.toddlercare.event.BroadcastFragment;
import com.velvivex.toddlercare.event.ReportFragment;
import com.velvivex.toddlercare.event.SurveyFragment;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.interlocution.group.CommunityPersonalSelectFragment;
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;
import com.velvivex.toddlercare.summary.SummaryFragment;
import com.velvivex.toddlercare.toolbox.StandardPhotoBabyFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** A child's diary, profile, summary and favourites, and the events and reminders they lead to. */
@RunWith(RobolectricTestRunner.class)
public class ChildrenJobsTest extends ProgramJobs {
    @Override
    protected void beforeStart() {
        // Today's doses still to give lie ahead whatever the hour.
        atNoon();
        // The unit is open now, so no work-time block comes over the screens.
        JSONObject work = new JSONObject();
        // Work hours run from one hour before to one hour after the current clock time in HH:mm;
        // for example at 14:20 the window is 13:20 to 15:20.
        LocalTime now = LocalTime.now();
        Store.put(work, "start", now.minusHours(1).format(DateTimeFormatter.ofPattern("HH:mm")));
        Store.put(work, "end", now.plusHours(1).format(DateTimeFormatter.ofPattern("HH:mm")));
        // The server's handlers use the same store on other threads, so each access holds its
        // lock.
        synchronized (mServer.getStore()) {
            Store.put(mServer.getStore().data().optJSONObject("community").optJSONObject("permit"), "worktime", work);
        }
    }

    /**
     * Waits until child 102 is known to BabyData, taken as the sign that the children list has
     * loaded after the login.
     */
    private MainActivity logIn() {
        logIn("teacher@standin.test", "teacher123");
        MainActivityTest.waitFor(() -> BabyData.getInstance().getBabyById(102) != null);
        return activity();
    }

    private static JSONObject date(GregorianCalendar time) {
        return BabyEvent.createJSONObject(time);
    }

    /** An event of the child kept by the stand-in as the app recorded it now. */
    /** A daily report of Mia's, as the report editor records it (version 1). */
    private void keepReport() {
        JSONObject report = new JSONObject();
        Store.put(report, "note", "Painted a sun");
        Store.put(report, "event_version", 1);
        keepEvent(101, ItofooProtocol.BabyEvent.REPORT, report);
    }

    /**
     * Appends an event entry the way the server stores one recorded now: a fresh id from the
     * store, the child, the type code, and the time, creation and modification time all set to
     * now, for user 1001 in community 1.
     */
    private void keepEvent(int babyId, ItofooProtocol.BabyEvent type, JSONObject event) {
        GregorianCalendar time = new GregorianCalendar();
        JSONObject entry = new JSONObject();
        synchronized (mServer.getStore()) {
            Store.put(entry, "eventid", mServer.getStore().nextId());
            Store.put(entry, "babyid", babyId);
            Store.put(entry, "type", type.getEvent());
            Store.put(entry, "time", date(time));
            Store.put(entry, "userid", 1001);
            Store.put(entry, "communityid", 1);
            Store.put(entry, "createtime", date(time));
            Store.put(entry, "modifytime", date(time));
            // The type code goes into the inner event JSON as well as the entry, which changes the
            // caller's object.
            Store.put(event, "type", type.getEvent());
            Store.put(entry, "event", event);
            // Entries are appended, so the newest is last; the withdrawal test removes the last
            // entry on that basis.
            mServer.getStore().array("events").put(entry);
        }
    }

    /** The events of this type that the stand-in keeps. */
    private List<JSONObject> keptEvents(ItofooProtocol.BabyEvent type) {
        // Matches on the entry's top-level type code and keeps the store's order, so index 0 is
        // the earliest kept event of the type.
        List<JSONObject> kept = new ArrayList<>();
        synchronized (mServer.getStore()) {
            JSONArray events = mServer.getStore().array("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.optJSONObject(i).optInt("type") == type.getEvent()) {
                    kept.add(events.optJSONObject(i));
                }
            }
        }
        return kept;
    }

    /** Opens the child's diary as a child's push does, once it lists an event of this type. */
    private BabyEventListFragment openDiary(MainActivity activity, int babyId, ItofooProtocol.BabyEvent type) {
        // Waits for both the diary on top and a row of the type, since the diary's events arrive
        // some time after the push.
        activity.getOnlineFragment().pushZFragment(BabyEventListFragment.newInstance(babyId));
        MainActivityTest.waitFor(() -> activity.findTopStackZFragment() instanceof BabyEventListFragment
                && rowOf((BabyEventListFragment) activity.findTopStackZFragment(), type) >= 0);
        return (BabyEventListFragment) activity.findTopStackZFragment();
    }

    /** The diary's list position of the row of the first event of this type, or -1. */
    private static int rowOf(BabyEventListFragment diary, ItofooProtocol.BabyEvent type) {
        // Walks the list positions, maps each to a group index and skips positions with no index
        // or index -1; the first matching row is shifted by the header count because ListView
        // positions include headers, so with one header and the match at item 2 it returns 3.
        EventList.EventGroup group = diary.getGroupData();
        // Before the view exists this is null and the loop returns -1 rather than throwing, which
        // lets openDiary poll on it.
        ListView list = diary.getView() == null ? null : listOf(diary);
        for (int i = 0; group != null && list != null && i < list.getCount(); i++) {
            GroupIndex index = group.getGroupIndexByIndex(i);
            if (index != null && index.index != -1 && group.getValueByGroupIndex(index)._type == type.getEvent()) {
                return i + list.getHeaderViewsCount();
            }
        }
        return -1;
    }

    private static ListView listOf(BabyEventListFragment diary) {
        return diaryRows(diary);
    }

    /** Taps the diary's row of this type. */
    private static void tapRow(BabyEventListFragment diary, ItofooProtocol.BabyEvent type) {
        ListView list = listOf(diary);
        int position = rowOf(diary, type);
        // The row's view is built from the adapter so performItemClick gets a real view for that
        // position; the looper then runs for 500 ms so the opened screen gets pushed.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The first view of this class in the tree, or null. */
    private static View firstOf(View view, Class<? extends View> clz) {
        return find(view, clz);
    }

    @Test
    public void questionnaireCopiedToTwoChildrenIsSentToBoth() {
        MainActivity activity = logIn();
        // A questionnaire for one child, as its editor records it.
        activity.getOnlineFragment().pushZFragment(SurveyFragment.newInstance("Bunny Class", new int[] {101}, "activity"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ((EditText) firstOf(activity.findTopStackZFragment().requireView(), EditText.class)).setText("Zoo trip on Friday?");
        activity.getTextButton().performClick();
        // One questionnaire must reach the store before the diary is opened to list it.
        MainActivityTest.waitFor(() -> keptEvents(ItofooProtocol.BabyEvent.QUESTIONNAIRE).size() == 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        BabyEventListFragment diary = openDiary(activity, 101, ItofooProtocol.BabyEvent.QUESTIONNAIRE);
        ListView list = listOf(diary);
        // Its diary row shows from when to when it asks.
        assertTrue(textOf(list.getAdapter().getView(rowOf(diary, ItofooProtocol.BabyEvent.QUESTIONNAIRE), null, list)).contains("~"));
        EventList.EventGroup group = diary.getGroupData();
        // The event behind the row, found by taking away the header offset that rowOf added.
        EventInformation source = group.getValueByGroupIndex(group.getGroupIndexByIndex(
                rowOf(diary, ItofooProtocol.BabyEvent.QUESTIONNAIRE) - listOf(diary).getHeaderViewsCount()));

        // The copy menu's licence check refuses here; the test begins with what its allowed branch opens.
        Bundle arg = new Bundle();
        arg.putBoolean("selectAll", true);
        // The picker's callback hands the picked children and a clone of the source event to the
        // diary.
        diary.pushZFragment(SelectMoreBabyFragment.newInstance(arg, (fragment, babyList) ->
                diary.onSelectedBabyList(babyList, (EventInformation) source.clone())));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The bar's custom button confirms the picked children; the diary then opens a
        // SurveyFragment with the copy, and that editor's own save button sends it.
        activity.getActionBar().getCustomView().findViewById(R.id.button).performClick();
        MainActivityTest.waitFor(() -> activity.findTopStackZFragment() instanceof SurveyFragment);
        activity.getTextButton().performClick();
        // The original plus one copy for each of the two children makes three.
        MainActivityTest.waitFor(() -> keptEvents(ItofooProtocol.BabyEvent.QUESTIONNAIRE).size() == 3);

        List<JSONObject> kept = keptEvents(ItofooProtocol.BabyEvent.QUESTIONNAIRE);
        // Each copy keeps the subject, has no intention field, ends tomorrow (only the day of
        // month is compared) and has a key other than the original's.
        GregorianCalendar tomorrow = CalendarUtility.getTomorrow();
        String oldKey = kept.get(0).optJSONObject("event").optString("key");
        for (JSONObject copy : kept.subList(1, 3)) {
            JSONObject sent = copy.optJSONObject("event").optJSONObject("questionnaire");
            assertEquals("Zoo trip on Friday?", sent.optString("subject"));
            assertFalse(sent.has("intention"));
            assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), sent.optJSONObject("endtime").optInt("day"));
            assertNotEquals(oldKey, copy.optJSONObject("event").optString("key"));
        }
        // The copies are for 101 and 102 in either order, so their child ids must sum to 203.
        assertEquals(101 + 102, kept.get(1).optInt("babyid") + kept.get(2).optInt("babyid"));
    }

    @Test
    public void recordedReportAndNoticeOpenAgain() {
        // Both events are kept before login so the diary loads them, and it is awaited on the
        // notice's row before the report's row is tapped.
        keepReport();
        JSONObject notice = new JSONObject();
        Store.put(notice, "content", "Closed on Friday");
        Store.put(notice, "event_version", 2);
        keepEvent(101, ItofooProtocol.BabyEvent.BROADCAST, notice);
        MainActivity activity = logIn();
        BabyEventListFragment diary = openDiary(activity, 101, ItofooProtocol.BabyEvent.BROADCAST);

        tapRow(diary, ItofooProtocol.BabyEvent.REPORT);
        assertTrue(activity.findTopStackZFragment() instanceof ReportFragment);
        // Popping the report editor brings back the diary so the notice's row can be tapped next.
        activity.findTopStackZFragment().popSelfFragment();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        tapRow(diary, ItofooProtocol.BabyEvent.BROADCAST);
        assertTrue(activity.findTopStackZFragment() instanceof BroadcastFragment);
    }

    /** A confirmed medicine authorization of the child today with two doses still to give (before midnight). */
    private void keepTwoDosesToGive(String[] times) throws Exception {
        // Milliseconds from now to the end of today as getIntDate with false gives it; the doses
        // fall a third and two thirds of the way there, so with 12 hours left they come at +4 h
        // and +8 h.
        long toMidnight = BabyEvent.getIntDate(new GregorianCalendar(), false).getTimeInMillis() - System.currentTimeMillis();
        JSONArray instructions = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            GregorianCalendar dose = new GregorianCalendar();
            dose.setTimeInMillis(System.currentTimeMillis() + toMidnight * i / 3);
            // Each dose's HH:mm text is handed back through times for the caller's assertions.
            times[i - 1] = new SimpleDateFormat("HH:mm").format(dose.getTime());
            instructions.put(new JSONObject().put("time", date(dose)));
        }
        JSONObject medicine = new JSONObject();
        Store.put(medicine, "event_version", 1);
        Store.put(medicine, "confirmer", new JSONObject().put("name", "Amy Teacher"));
        Store.put(medicine, "explain", new JSONArray().put(new JSONObject().put("name", "syrup")
                .put("instruction", instructions)));
        keepEvent(101, ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2, medicine);
    }

    /** Turns the medicine reminders on for today, as the medicine web app does. */
    private static void remindersOn() {
        // Turns on the setting under key "1" for today's date as getIntDate with true gives it, in
        // milliseconds.
        Setting.sInstance.setBooleanSettingByKeyJSONObject("1",
                String.valueOf(BabyEvent.getIntDate(new GregorianCalendar(), true).getTimeInMillis()), true);
    }

    @Test
    public void twoMedicineRemindersAreScheduledAndShown() throws Exception {
        String[] times = new String[2];
        keepTwoDosesToGive(times);
        MainActivity activity = logIn();
        remindersOn();
        BabyEventListFragment diary = openDiary(activity, 101, ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
        TextView shown = diary.requireView().findViewById(R.id.tv_medicine_time);
        // Two doses give two enqueued reminder works, and the diary's medicine line lists their
        // times in order, joined by a comma.
        MainActivityTest.waitFor(() -> remindersScheduled() == 2 && shown.isShown());

        assertEquals(times[0] + "," + times[1], shown.getText().toString());
    }

    @Test
    public void withdrawnMedicineAuthorizationCancelsItsReminders() throws Exception {
        keepTwoDosesToGive(new String[2]);
        MainActivity activity = logIn();
        remindersOn();
        BabyEventListFragment diary = openDiary(activity, 101, ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
        MainActivityTest.waitFor(() -> remindersScheduled() == 2);

        // Removing the last entry drops the authorization that keepTwoDosesToGive just appended.
        synchronized (mServer.getStore()) {  // the guardian withdraws the authorization
            JSONArray events = mServer.getStore().array("events");
            events.remove(events.length() - 1);
        }
        ((PullToRefreshListView) diary.requireView().findViewById(R.id.listView)).setRefreshing();  // the user pulls the diary down
        MainActivityTest.waitFor(() -> remindersScheduled() == 0);
    }

    /** The screens prune the reminder times on the main thread, so they are rescheduled there too. */
    @Test
    public void remindersAreRescheduledOnTheMainThread() {
        // A one-slot array lets the lambda record the thread it runs on.
        Thread[] ran = new Thread[1];
        TimeManager.sInstance.cancelByTag(MedicineRemind.WORKER_TAG, () -> ran[0] = Thread.currentThread());
        MainActivityTest.waitFor(() -> ran[0] != null);
        assertEquals(Looper.getMainLooper().getThread(), ran[0]);
    }

    /**
     * Counts only ENQUEUED works under the reminder tag, so cancelled or finished works still
     * listed by WorkManager count as zero; get() waits for the query and any failure becomes an
     * assertion error.
     */
    private static int remindersScheduled() {
        try {
            int n = 0;
            for (WorkInfo work : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag(MedicineRemind.WORKER_TAG).get()) {
                n += work.getState() == WorkInfo.State.ENQUEUED ? 1 : 0;
            }
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void diaryHeaderOpensTheMedicineList() throws Exception {
        // Adds the hybrid app to the community's applications so the diary header can link to it.
        JSONObject app = new JSONObject().put("appid", "webappeventstat").put("name", "Medicine").put("type", "hybrid");
        synchronized (mServer.getStore()) {
            mServer.getStore().data().optJSONObject("community").optJSONArray("applications").put(app);
        }
        keepTwoDosesToGive(new String[2]);
        MainActivity activity = logIn();
        remindersOn();
        BabyEventListFragment diary = openDiary(activity, 101, ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
        View see = diary.requireView().findViewById(R.id.tv_see_remind);
        MainActivityTest.waitFor(see::isShown);

        see.performClick();
        // Robolectric records the started activity instead of running it; the intent must name
        // CordovaWebActivity with a URL that holds both checked parts.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CordovaWebActivity.class.getName(), started.getComponent().getClassName());
        String url = started.getBundleExtra("args").getString("url");
        assertTrue(url, url.contains("webapp/webappeventstat/index.html") && url.contains("bToDrugList"));
    }

    @Test
    public void diaryVideoOpensInTheVideoViewer() {
        JSONObject video = new JSONObject();
        Store.put(video, "video", "video/slide.mp4");
        // The video path is relative, as the event stores it.
        keepEvent(101, ItofooProtocol.BabyEvent.VIDEO, video);
        MainActivity activity = logIn();
        BabyEventListFragment diary = openDiary(activity, 101, ItofooProtocol.BabyEvent.VIDEO);

        tapRow(diary, ItofooProtocol.BabyEvent.VIDEO);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewVideoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void profileShowsTheNewestHeightAndWeight() {
        MainActivity activity = logIn();
        // The profile asks for the child and its growth record at once; the child's answer is waited for too, as
        // one that comes later would bring back the height it was given before the newer measurement.
        boolean[] childAnswered = new boolean[1];
        // The delegate sets the flag on any child profile answer and is removed once the first
        // wait is over.
        BabyData.BabyProfileDelegate heard = (babyId, rc) -> childAnswered[0] = true;
        BabyData.getInstance().addBabyProfileDelegate(heard);
        // As the child's diary opens it from its title.
        activity.getOnlineFragment().pushZFragment(BabyProfileFragment.newInstance(101));
        MainActivityTest.waitFor(() -> childAnswered[0] && activity.findTopStackZFragment() instanceof BabyProfileFragment
                && textOf(activity.findTopStackZFragment().requireView()).contains("Height: 99.4 cm\nWeight: 15.3 kg"));
        BabyData.getInstance().removeBabyProfileDelegate(heard);

        // A newer measurement whose growth answer comes after the child's.
        JSONObject measured = new JSONObject();
        Store.put(measured, "babyid", 101);
        Store.put(measured, "time", date(new GregorianCalendar()));
        // The new values, 100.5 cm and 15.6 kg, differ from the first ones so the second wait can
        // only pass after the refresh.
        Store.put(measured, "height", 100.5);
        Store.put(measured, "weight", 15.6);
        synchronized (mServer.getStore()) {
            mServer.getStore().array("growth").put(measured);
        }
        // Asks for the growth record again, as an answer that comes after the child's.
        GrowthHistory.updateGrowthHistory(101);
        MainActivityTest.waitFor(() -> textOf(activity.findTopStackZFragment().requireView())
                .contains("Height: 100.5 cm\nWeight: 15.6 kg"));
    }

    @Test
    public void libraryOpensTheChildsProfileInItsOwnScreen() {
        MainActivity activity = logIn();
        // The library's strategy opens the profile in BabyProfileActivity, which is built here
        // from the recorded intent.
        BaseApplication.sharedApplication().getStrategy().showBabyProfile(activity, 101);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BabyProfileActivity profile = Robolectric.buildActivity(BabyProfileActivity.class, started).setup().get();
        MainActivityTest.waitFor(() -> profile.findTopStackZFragment() instanceof BabyProfileFragment
                && textOf(profile.findTopStackZFragment().requireView()).contains("Height: 99.4 cm"));

        assertTrue(textOf(profile.findTopStackZFragment().requireView()).contains("Mia Chen"));
        // Its bar is the app's, as on the home screen.
        TypedValue bar = new TypedValue();
        // Resolves the action bar style from the profile activity's theme to check that it uses
        // the app's bar style.
        profile.getTheme().resolveAttribute(android.R.attr.actionBarStyle, bar, true);
        assertEquals(R.style.AppActionBar, bar.resourceId);
    }

    @Test
    public void daySummaryListsTheChildsDay() {
        keepReport();
        MainActivity activity = logIn();
        BabyEventListFragment diary = openDiary(activity, 101, ItofooProtocol.BabyEvent.REPORT);

        // Calls the diary's summary handler for today directly.
        diary.onClickSummary(new GregorianCalendar());
        MainActivityTest.waitFor(() -> activity.findTopStackZFragment() instanceof SummaryFragment);
        View summary = activity.findTopStackZFragment().requireView();
        ListView list = summary.findViewById(R.id.listView);
        // The header and rows fill after loading, so the test waits for rows and for a list that
        // has been laid out.
        MainActivityTest.waitFor(() -> list.getCount() > 0 && list.getHeight() > 0);
        assertTrue(textOf(summary.findViewById(R.id.header)).contains(activity.getString(R.string.event_summary_date)));
    }

    @Test
    public void visitedChildIsListedInFavourites() {
        MainActivity activity = logIn();
        ChildrenFragment children = (ChildrenFragment) activity.getOnlineFragment().getHomeTabs().getCurrentFragment();
        // Finds child 101's row on the children tab by its shown name and taps it, which opens the
        // diary so the child counts as visited.
        View mia = clickableWithText(children.requireView(), "Mia Chen");
        mia.performClick();
        MainActivityTest.waitFor(() -> activity.findTopStackZFragment() instanceof BabyEventListFragment);
        activity.findTopStackZFragment().popSelfFragment();
        // Popping back to the children tab needs the looper to run before the segment control is
        // switched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ((RadioGroup) activity.getActionBar().getCustomView().findViewById(R.id.segmentControl)).check(R.id.seg_fav);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View fav = children.getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_BABY_FAV).requireView();
        ListView list = fav.findViewById(R.id.listView);
        MainActivityTest.waitFor(() -> list.getHeight() > 0 && textOf(list).contains("Mia Chen"));
    }

    /** The clickable view (or its clickable parent) that shows this text. */
    private static View clickableWithText(View view, String text) {
        // Depth-first: a TextView whose text equals the given text exactly climbs to its nearest
        // clickable ancestor, or to the top view if none is clickable; otherwise children are
        // searched in order and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View v = view;
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickableWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void photoDistributionExplainsItselfAndOpensThePicker() throws Exception {
        // Granting the media permissions up front lets the picker open without a permission
        // prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = logIn();
        BabyAllFragment all = distributeBunnyClass(activity);
        DialogFragment info = (DialogFragment) all.getParentFragmentManager().findFragmentByTag("showDistributePhotoInfo");
        View dialog = info.getDialog().getWindow().getDecorView();
        assertTrue(textOf(dialog).contains(activity.getString(R.string.photo_distribute_info)));

        dialog.findViewById(R.id.tv_select).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Tapping select dismisses the info dialog (so getDialog is null) and starts a picker for
        // a result.
        assertNull(info.getDialog());
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(picker.getAction());
    }

    @Test
    public void messageForwardedToAnotherChildsGroup() throws Exception {
        // Child 101's personal group chat is added to the store so the app can open it from its
        // id.
        JSONObject basic = new JSONObject().put("id", 101).put("isopen", 1).put("name", "Mia Chen");
        synchronized (mServer.getStore()) {
            mServer.getStore().array("imgroups").put(new JSONObject().put("groupid", "g-mia")
                    .put("tag", "community.personal.group.chat").put("name", "Mia Chen").put("communityid", 1)
                    .put("verified", 0).put("extra", new JSONObject().put("basicinfo", basic)));
        }
        MainActivity activity = logIn();
        // Waits until the group list's status reaches 2 and it knows the group, before the chat
        // screen is pushed.
        MainActivityTest.waitFor(() -> GroupList.sInstance.getWsApplicatonStatus() == 2
                && GroupList.sInstance.getIMGroupById("g-mia") != null);
        // As a push of the group opens it.
        activity.getOnlineFragment().pushZFragment(GroupChatFragment.newInstance("g-mia"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View chat = activity.findTopStackZFragment().requireView();
        ((EditText) chat.findViewById(R.id.chat_input_editor)).setText("Mia napped at noon");
        chat.findViewById(R.id.chat_input_send).performClick();
        ListView messages = chat.findViewById(R.id.group_chat_list_chat);
        MainActivityTest.waitFor(() -> messages.getAdapter().getCount() == 1);

        // A long click on the first message opens the message menu dialog.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 0, 0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        DialogFragment menu = (DialogFragment) activity.findTopStackZFragment().getParentFragmentManager()
                .findFragmentByTag("group_chat_message_menu");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 1, 1);
        MainActivityTest.waitFor(() -> activity.findTopStackZFragment() instanceof CommunityPersonalSelectFragment);
        View select = activity.findTopStackZFragment().requireView();
        MainActivityTest.waitFor(() -> textOf(select).contains("Leo Wang"));
        // The bar's custom button confirms the picked child, and the forward confirmation's
        // positive button sends the message.
        activity.getActionBar().getCustomView().findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert_tip_forward");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Leo's group is made, and the message sent to it.
        MainActivityTest.waitFor(() -> forwardedToLeo() != null);
        assertEquals("Mia napped at noon", forwardedToLeo().optJSONObject("body").optString("content"));
    }

    /** The message the stand-in keeps in Leo's (102) group, or null. */
    private JSONObject forwardedToLeo() {
        synchronized (mServer.getStore()) {
            JSONArray groups = mServer.getStore().array("imgroups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject extra = groups.optJSONObject(i).optJSONObject("extra");
                if (extra != null && extra.optJSONObject("basicinfo").optInt("id") == 102) {
                    String groupId = groups.optJSONObject(i).optString("groupid");
                    JSONArray kept = mServer.getStore().array("immessages");
                    for (int j = 0; j < kept.length(); j++) {
                        if (groupId.equals(kept.optJSONObject(j).optString("groupid"))) {
                            return kept.optJSONObject(j);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void photoDistributionSortsThePickedPhotosByTheChildrensFacesAndSaves() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity activity = logIn();
        // Two blank images of different sizes; the first is cropped as child 101's standard photo,
        // which the server keeps as one face.
        File mia = new File(activity.getCacheDir(), "mia.png");
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png", mia);
        File other = new File(activity.getCacheDir(), "other.png");
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", other);
        activity.getOnlineFragment().pushZFragment(StandardPhotoBabyFragment.newInstance(101));
        ShadowLooper.idleMainLooper();
        ((StandardPhotoBabyFragment) activity.findTopStackZFragment()).onPhotoCropped(Uri.parse(mia.getPath()));
        MainActivityTest.waitFor(() -> mServer.getStore().array("faces").length() == 1);
        // Back leaves the standard photo screen before the class menu's distribution starts.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        BabyAllFragment all = distributeBunnyClass(activity);
        DialogFragment info = (DialogFragment) all.getParentFragmentManager().findFragmentByTag("showDistributePhotoInfo");
        info.getDialog().getWindow().getDecorView().findViewById(R.id.tv_select).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The picker's result carries both files as clip data, as a multiple pick returns them.
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, Uri.fromFile(mia)));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(other)));
        Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, picked);

        // Both photos go up; the sorted task opens from the list's notice and is saved as sorted.
        View notice = all.requireView().findViewById(R.id.tv_distribute_confirm);
        MainActivityTest.waitFor(notice::isShown);
        notice.performClick();
        // Waits until the sorted list shows child 101 with one photo.
        MainActivityTest.waitFor(() -> activity.findTopStackZFragment() instanceof PhotoDistributeListFragment
                && textOf(activity.findTopStackZFragment().requireView()).contains("Mia Chen\n1"));
        activity.getTextButton().performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The save confirmation is a child of the list fragment, so it is found in its child
        // fragment manager.
        DialogFragment confirm = (DialogFragment) activity.findTopStackZFragment().getChildFragmentManager()
                .findFragmentByTag("photo_distribute_confirm_tips");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject task = mServer.getStore().array("phototasks").optJSONObject(0);
        // Waits until the task's status becomes 1; then the first upload must be tagged to child
        // 101 alone and the second to no child.
        MainActivityTest.waitFor(() -> task.optInt("status") == 1);
        assertTrue(task.optBoolean("distribute"));
        assertEquals("[101]", task.optJSONObject("uploads").optJSONObject("photo0").optJSONArray("babies").toString());
        assertEquals(0, task.optJSONObject("uploads").optJSONObject("photo1").optJSONArray("babies").length());
    }

    /** The class menu's photo distribution started for the Bunny Class's two children: the children list it runs in. */
    private static BabyAllFragment distributeBunnyClass(MainActivity activity) throws Exception {
        ChildrenFragment children = (ChildrenFragment) activity.getOnlineFragment().getHomeTabs().getCurrentFragment();
        BabyAllFragment all = (BabyAllFragment) children.getChildFragmentManager()
                .findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_BABY_ALL);
        // The class menu's licence check refuses here; the test begins with what its allowed branch calls.
        Method distribute = BabyAllFragment.class.getDeclaredMethod("onClickDistributePhoto", String.class, int[].class);
        // The handler is private, so it is made accessible and called by reflection with the class
        // name and its two children's ids.
        distribute.setAccessible(true);
        distribute.invoke(all, "Bunny Class", new int[] {101, 102});
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return all;
    }
}
