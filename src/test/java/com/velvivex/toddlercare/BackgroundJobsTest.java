/*
 * Checks work the program does without a direct tap: fetching the community licence state again,
 * opening screens for the library's router calls, and scheduling sleep-check reminders through
 * WorkManager. Each test logs in through ProgramJobs. It then either edits the server's store
 * under its lock or calls the ToddlerCareService got from AppRouter, and polls with
 * MainActivityTest.waitFor until the app catches up. Screens the router opens in a
 * BaseReflectActivity are rebuilt from the last started intent by reflectTop. Lists inside them
 * are read through findList.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.SleepRemind;
import com.velvivex.toddlercare.event.report.ReportBatchSelectorFragment;
import com.velvivex.toddlercare.event.survey.SurveyCopySelectorFragment;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Work the program does on its own or for the library: the licence state, the router's screens, reminders. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends ProgramJobs {
    /**
     * The child id that the name checks below tie to Mia Chen.
     */
    private static final int MIA = 101;

    @Override
    protected void beforeStart() {
        // The sleep-check alarm a test sets a minute or two ahead falls within today whatever the hour.
        atNoon();
    }

    @Test
    public void theLicenceStateIsFetchedAgainOnTheChildrenTabTheToolboxAndTheRouterAndStaysRefused() {
        logIn("teacher@standin.test", "teacher123");
        CommunityAuthHelper licence = CommunityAuthHelper.getInstance();
        // The first fetch follows the login, which lands on the children tab.
        MainActivityTest.waitFor(() -> licence.getAuthJSONObject() != null);
        assertRefused(licence);

        JSONObject children = licence.getAuthJSONObject();
        showTab("toolbox");
        // The wait compares identity, not content. Each answer is the same refusal, so only a new
        // JSONObject instance shows that a later fetch replaced the earlier one.
        MainActivityTest.waitFor(() -> licence.getAuthJSONObject() != children);
        assertRefused(licence);

        JSONObject toolbox = licence.getAuthJSONObject();
        // The third fetch is asked for through the library's router rather than a screen.
        router().getCommunityAuth();
        MainActivityTest.waitFor(() -> licence.getAuthJSONObject() != toolbox);
        assertRefused(licence);
    }

    private static void assertRefused(CommunityAuthHelper licence) {
        // The raw has_expired field and the helper's own reading must both say refused.
        assertEquals(CommunityAuthHelper.STATUS_NOT_AUTH, licence.getAuthJSONObject().optInt("has_expired"));
        assertTrue(licence.isAuthExpired());
    }

    @Test
    public void theRoutersSurveyCopyOpensTheChildrenToCopyTo() throws Exception {
        logIn("teacher@standin.test", "teacher123");
        // The survey is built as the library passes it: the child id, the questionnaire's event
        // type number, and an event holding the questionnaire's title.
        JSONObject survey = new JSONObject().put("babyid", MIA).put("type", ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent())
                .put("event", new JSONObject().put("questionnaire", new JSONObject().put("title", "Zoo trip")));
        router().surveyCopy(activity(), survey);
        // The router opens its screen in a separate BaseReflectActivity, so the screen is reached
        // through the started intent rather than through MainActivity.
        ZFragment screen = reflectTop();
        assertTrue(screen instanceof SurveyCopySelectorFragment);
        // The children to copy to load after the screen opens, so Mia's name is polled for.
        MainActivityTest.waitFor(() -> textOf(screen.requireView()).contains("Mia Chen"));
    }

    @Test
    public void theRoutersBatchDiaryOpensTheChildrenToWriteFor() {
        logIn("teacher@standin.test", "teacher123");
        router().batchDiary(activity(), 0);
        ZFragment screen = reflectTop();
        assertTrue(screen instanceof ReportBatchSelectorFragment);
        // rowsIn gives an empty string until the list exists, so the wait keeps polling instead of
        // failing.
        MainActivityTest.waitFor(() -> rowsIn(screen).contains("Leo Wang"));
    }

    @Test
    public void theRoutersChildProfileOpensTheProfile() {
        logIn("teacher@standin.test", "teacher123");
        // The library asks for a profile from a screen that shows the child, so once the child is known.
        MainActivityTest.waitFor(() -> BabyData.getInstance().getBabyById(MIA) != null);
        // The online fragment serves as the screen the profile is asked from.
        router().jump2BabyProfile(activity().getOnlineFragment(), MIA);
        BabyProfileFragment profile = waitTop(BabyProfileFragment.class);
        MainActivityTest.waitFor(() -> textOf(profile.requireView()).contains("Mia Chen"));
    }

    @Test
    public void aSleepCheckReminderIsScheduledFromTheStandInsAlarmAndShownAtItsTime() throws Exception {
        LocalTime now = LocalTime.now();
        // The next minute, or the one after when the next is less than half a minute away (a busy machine
        // takes that long to log in and schedule it).
        LocalTime alarm = now.plusMinutes(now.getSecond() > 30 ? 2 : 1).withSecond(0).withNano(0);
        // The store is locked because the server's threads read it while the test edits it.
        synchronized (mServer.getStore()) {
            JSONObject permit = mServer.getStore().data().optJSONObject("community").optJSONObject("permit");
            // The work window runs from one hour before now to one hour after, so the alarm minute
            // falls inside it.
            Store.put(permit, "worktime", new JSONObject().put("start", now.minusHours(1).format(HHMM)).put("end", now.plusHours(1).format(HHMM)));
            // Only user 1001, today's weekday and a single time are listed, so exactly one
            // reminder should be scheduled.
            Store.put(permit, "sleepalarm", new JSONObject().put("users", new JSONArray().put(1001))
                    .put("weekdays", new JSONArray().put(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)))
                    .put("times", new JSONArray().put(alarm.format(HHMM))));
        }
        logIn("teacher@standin.test", "teacher123");
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Scheduling follows the fetches the login starts, so the test waits for it before
        // counting.
        MainActivityTest.waitFor(() -> !sleepWork(work).isEmpty());
        assertEquals(1, sleepWork(work).size());

        // WorkManager counts the delay on the wall clock: the reminder comes when its minute does.
        String text = activity().getString(R.string.sleep_remind_push_text, alarm.format(HHMM));
        NotificationManager notifications = activity().getSystemService(NotificationManager.class);
        // 140 s of wall time covers an alarm at most about 90 s ahead, plus the time the login
        // took.
        long end = System.currentTimeMillis() + 140000;
        while (shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end) {
            // Both clocks must move here: idling runs main-thread callbacks, while the real sleep
            // lets WorkManager's wall-clock delay pass.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The expected text embeds the alarm time in the same HH:mm form that was stored in times.
        assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The program is open, so the reminder also shows in it.
        assertEquals(activity().getString(R.string.sleep_remind_dialog_see_text, alarm.format(HHMM)), alertText("show_time_alert"));
    }

    /**
     * One pattern serves both the stored work times and the expected texts, so they match
     * character for character.
     */
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

    /** The sleep-check reminders waiting to run (WorkManager keeps those of earlier tests in this JVM as done). */
    private static List<WorkInfo> sleepWork(WorkManager work) {
        try {
            // The result is copied into a new ArrayList so that removeIf can drop entries from it.
            List<WorkInfo> waiting = new java.util.ArrayList<>(work.getWorkInfosByTag(SleepRemind.WORKER_TAG).get());
            // Work from earlier tests stays in WorkManager as finished; only ENQUEUED entries
            // belong to this test.
            waiting.removeIf(info -> info.getState() != WorkInfo.State.ENQUEUED);
            return waiting;
        } catch (Exception e) {
            // Interruption or execution failures from the future fail the test as assertion
            // errors.
            throw new AssertionError(e);
        }
    }

    private static ToddlerCareService router() {
        // The service is looked up afresh on every call instead of being kept in a field.
        return AppRouter.get().service(ToddlerCareService.class);
    }

    /** The screen at the top of the library activity that the program started last. */
    private static ZFragment reflectTop() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
        // next activity the program started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseReflectActivity.class.getName(), started.getComponent().getClassName());
        BaseReflectActivity reflect = Robolectric.buildActivity(BaseReflectActivity.class, started).setup().get();
        // Idling lets the fragment transaction that puts the screen on the stack run before the
        // top is read.
        ShadowLooper.idleMainLooper();
        return reflect.findTopStackZFragment();
    }

    /** The words of the rows of the first list on the screen. */
    private static String rowsIn(ZFragment screen) {
        ListView list = findList(screen.requireView());
        // With no list yet the result is an empty string, so a waiting check keeps polling.
        return list == null ? "" : rowsText(list);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search in child order. For a view that is not a ViewGroup the loop ends at
        // once and null is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
