/*
 * Runs the staff jobs of the app under Robolectric at a fixed screen size. They start from the
 * login screen and cover the Unit page of the children tab, broadcasts and polls, staff attendance
 * and health, guest records and scanned codes. Tests reach each screen through the step helpers:
 * logInAs, then openUnitPage, then openDiary or openHealth, each waiting until the expected
 * fragment is on top. Earlier events are put into mServer's store under "teacherevents" as kind
 * and event pairs by seed, and what the app sends is read back from there by kept, both holding
 * the store's lock. Where a screen sits behind the licence check, the test pushes the fragment
 * that check would open.
 */
package com.velvivex.toddlercare;

import static com.velvivex.toddlercare.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.headgridview.PullToRefreshHeadGridView;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.filtermenu.FilterMenuLayout;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.children.AddBarcodeEventFragment;
import com.velvivex.toddlercare.children.AddOutingEventFragment;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.children.ToddlerEventListFragment;
import com.velvivex.toddlercare.children.ToddlerHealthTabFragment;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.nfc.GoOutPermission;
import com.velvivex.toddlercare.toddler.event.BroadcastFragment;
import com.velvivex.toddlercare.toddler.event.BroadcastReceiptFragment;
import com.velvivex.toddlercare.toddler.event.EventBaseFragment;
import com.velvivex.toddlercare.toddler.event.HealthGuestFragment;
import com.velvivex.toddlercare.toddler.event.PollFragment;
import com.velvivex.toddlercare.toddler.statistics.AttendanceMonthlyFragment;
import com.velvivex.toddlercare.ui.children.GuestBarcodeFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The staff (Unit) page and the staff's own jobs, from the login screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StaffJobsTest extends ProgramJobs {
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // activity() comes from ProgramJobs; each test logs in on its own through the step
        // helpers.
        mActivity = activity();
    }

    @Test
    public void firstQueriesAfterLoginCarryTheLoggedInCommunity() {
        // No staff list yet, as on the program's first start (an earlier test's stays in the JVM).
        KeeperList.getInstance().onLogout();
        // Logs in as the head, whose community the staff query has to carry.
        MainActivityTest.logIn(mActivity, "head@standin.test", "head123");
        // The children tab's first refresh asks for the staff of the community the head works in.
        waitFor(() -> KeeperList.getInstance().getKeeperById(1001) != null);
        assertEquals("Amy Teacher", KeeperList.getInstance().getKeeperById(1001).firstName);
    }

    @Test
    public void unitAddMenuSendsABroadcastToTheListedStaff() {
        // Item 1 of the add menu opens the broadcast editor, as the cast on the next line expects.
        openUnitAddMenuItem(1);
        BroadcastFragment broadcast = (BroadcastFragment) top();
        find(broadcast.requireView(), EditText.class).setText("Staff meeting at five");
        // The action bar's text button sends the broadcast.
        mActivity.getTextButton().performClick();

        // The request is answered asynchronously, so the test polls the store for the entry.
        waitFor(() -> kept("broadcast").size() == 1);
        JSONObject sent = kept("broadcast").get(0);
        assertEquals("Staff meeting at five", sent.optString("content"));
        // All four listed staff are receivers, and the creator is the head's id.
        assertEquals(4, sent.optJSONArray("receivers").length());
        assertEquals(1002, sent.optInt("creator_id"));
    }

    @Test
    public void unitAddMenuSendsAPollWithItsChoices() {
        // Item 2 of the add menu opens the poll editor.
        openUnitAddMenuItem(2);
        PollFragment poll = (PollFragment) top();
        ((EditText) poll.requireView().findViewById(R.id.topic_name)).setText("Trip day");
        // Each choice row opens an editor; its text field is filled and the text button confirms
        // it, which returns to the poll.
        for (int i = 0; i < 2; i++) {
            clickRow(top().requireView().findViewById(R.id.alternativeList), i);
            find(top().requireView(), EditText.class).setText(i == 0 ? "Zoo" : "Park");
            mActivity.getTextButton().performClick();
            idle();
        }
        // With both choices entered, the text button now sends the poll itself.
        mActivity.getTextButton().performClick();

        waitFor(() -> kept("poll").size() == 1);
        JSONObject sent = kept("poll").get(0);
        assertEquals("Park", sent.optJSONArray("choices").optJSONObject(1).optString("content"));
        // The kept choice carries an id above zero, not only its text.
        assertTrue(sent.optJSONArray("choices").optJSONObject(1).optInt("id") > 0);
        assertEquals(4, sent.optJSONArray("participants").length());
    }

    @Test
    public void teacherVotesOnAPoll() {
        // A poll created by the head, expiring at 23:00 today, with keeper 1001 as its only
        // participant and no votes yet.
        seed("poll", "{'id':6001,'creator_id':1002,'community_id':1,'subject':'Trip','content':'Where to?','select_flag':0,"
                + "'expire_time':" + today(23) + ",'choices':[{'id':7001,'content':'Zoo','icon':''},{'id':7002,'content':'Park','icon':''}],"
                + "'participants':[{'user_id':1001}],'votes':[],'created_time':" + today(8) + "}");
        ToddlerEventListFragment diary = openOwnDiary();
        openDiaryItem(diary, "Trip");
        View poll = top().requireView();
        ListView choices = poll.findViewById(R.id.alternativeList);
        // Waits until both choice rows are built before picking one.
        waitFor(() -> choices.getChildCount() == 2);
        // Row 1 is the second choice, whose id is 7002.
        choices.getChildAt(1).findViewById(R.id.choiceRadioButton).performClick();
        poll.findViewById(R.id.sendPoll).performClick();

        // The vote shows up in the poll's votes array in the store.
        waitFor(() -> kept("poll").get(0).optJSONArray("votes").length() == 1);
        JSONObject vote = kept("poll").get(0).optJSONArray("votes").optJSONObject(0);
        assertEquals(1001, vote.optInt("user_id"));
        assertEquals(7002, vote.optInt("choice_id"));
    }

    @Test
    public void staffDiaryListsTheTeachersEventsAndTheReplyIsKeptAsRead() {
        // An unread broadcast to keeper 1001 with receipt_flag 1, so opening it offers a reply.
        seed("broadcast", "{'id':5001,'creator_id':1002,'community_id':1,'content':'Fire drill at ten','receivers':[{'user_id':1001,'read_flag':0}],"
                + "'receipt_flag':1,'created_time':" + today(8) + "}");
        // An arrival of the teacher at 07:00, which the diary lists next to the broadcast.
        seed("attendance", "{'id':5002,'creator_id':1001,'community_id':1,'type':1,'user_id':1001,'time':" + today(7) + "}");
        ToddlerEventListFragment diary = openOwnDiary();
        // The diary's PullToRefreshListView wraps the real ListView, which holds the rows.
        ListView list = ((PullToRefreshListView) diary.requireView().findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> text(list).contains("Fire drill at ten"));
        // The list's text is the failure message, so a missing entry shows what was listed
        // instead.
        assertTrue(text(list), text(list).contains(mActivity.getString(R.string.toddler_event_attendance_arrival)));

        openDiaryItem(diary, "Fire drill");
        // Replying changes this receiver's read_flag from 0 to 1 in the store.
        top().requireView().findViewById(R.id.sendReply).performClick();
        waitFor(() -> kept("broadcast").get(0).optJSONArray("receivers").optJSONObject(0).optInt("read_flag") == 1);
    }

    @Test
    public void headSeesWhoReadTheBroadcast() {
        // One receiver has read the broadcast and one has not, so both receipt lines can be
        // checked.
        seed("broadcast", "{'id':5001,'creator_id':1002,'community_id':1,'content':'Fire drill at ten','receipt_flag':1,"
                + "'receivers':[{'user_id':1001,'read_flag':1},{'user_id':1005,'read_flag':0}],'created_time':" + today(8) + "}");
        ToddlerEventListFragment diary = openDiaryOnUnitPage("head@standin.test", "head123", "Carol Head");
        openDiaryItem(diary, "Fire drill");
        top().requireView().findViewById(R.id.receipt_list).performClick();
        // The receipts open in an activity of their own.
        Intent started = Shadows.shadowOf(mActivity).getNextStartedActivity();
        ActivityController<BaseReflectActivity> receipts = Robolectric.buildActivity(BaseReflectActivity.class, started).setup();
        try {
            View list = receipts.get().findViewById(R.id.pullToRefreshListView);
            waitFor(() -> text(list).contains("Ben Teacher"));
            // The expected lines are made by the fragment's own formatters, so the check does not
            // depend on their wording.
            assertTrue(text(list), text(list).contains(BroadcastReceiptFragment.formatRead(mActivity, 1001)));
            assertTrue(text(list), text(list).contains(BroadcastReceiptFragment.formatUnread(mActivity, 1005)));
        } finally {
            // The activity is torn down even when an assertion fails, so it does not stay alive
            // into later tests.
            receipts.pause().stop().destroy();
        }
    }

    @Test
    public void headRecordsAStaffArrivalAndReopensItToEdit() {
        Fragment unit = openUnitPage("head@standin.test", "head123");
        // The outing buttons follow the unit's go-out permission, which the Unit page asks for.
        waitFor(() -> GoOutPermission.getInstance().isEnabled(1));
        ToddlerEventListFragment diary = openDiary(unit, "Amy Teacher");
        assertEquals(View.VISIBLE, diary.requireView().findViewById(R.id.ev_leavekindergarten).getVisibility());

        // Behind the licence check: the editor its allowed branch opens.
        openEditor(diary, 1001, Event.ET_Attendance_Arrival);
        // Saving a new arrival returns to the diary and adds one attendance entry.
        mActivity.getTextButton().performClick();
        waitFor(() -> top() == diary && kept("attendance").size() == 1);
        assertEquals(1001, kept("attendance").get(0).optInt("user_id"));

        // The day's arrival is reopened and saved as an edit of the kept one.
        openEditor(diary, 1001, Event.ET_Attendance_Arrival);
        mActivity.getTextButton().performClick();
        // The second save of the same day's arrival changes the kept entry instead of adding
        // another: it gains modified_time and the count stays at one.
        waitFor(() -> top() == diary && kept("attendance").get(0).has("modified_time"));
        assertEquals(1, kept("attendance").size());
    }

    @Test
    public void teacherAsksForLeave() {
        ToddlerEventListFragment diary = openOwnDiary();
        openEditor(diary, 1001, Event.ET_Attendance_AskForLeave);
        // The editor's defaults are saved unchanged, which must include an end time.
        mActivity.getTextButton().performClick();

        waitFor(() -> kept("attendance").size() == 1);
        JSONObject leave = kept("attendance").get(0);
        assertEquals(Event.Attendance_AskForLeave, leave.optInt("type"));
        assertEquals(1001, leave.optInt("user_id"));
        // parseDateTimeValue returns non-null only when end_time holds a readable date.
        assertTrue(BabyEvent.parseDateTimeValue(leave.optJSONObject("end_time")) != null);
    }

    @Test
    public void headRecordsAStaffAbsence() {
        ToddlerEventListFragment diary = openDiaryOnUnitPage("head@standin.test", "head123", "Amy Teacher");
        openEditor(diary, 1001, Event.ET_Attendance_Absence);
        // The absence is recorded by the head for keeper 1001.
        mActivity.getTextButton().performClick();

        waitFor(() -> kept("attendance").size() == 1);
        JSONObject absence = kept("attendance").get(0);
        assertEquals(Event.Attendance_Absence, absence.optInt("type"));
        assertEquals(1001, absence.optInt("user_id"));
        // The head's id, 1002, is kept as the absence's confirmer.
        assertEquals(1002, absence.optJSONObject("confirmer").optInt("id"));
    }

    @Test
    public void monthlyStatisticsCountTheKeptAttendance() {
        // Three kept events for keeper 1001: type 1 at 08:00, type 2 at 17:00, and type 4 with
        // sub_type 1 from 08:00 to 17:00.
        seed("attendance", "{'id':5002,'community_id':1,'type':1,'user_id':1001,'time':" + today(8) + "}");
        seed("attendance", "{'id':5003,'community_id':1,'type':2,'user_id':1001,'time':" + today(17) + "}");
        seed("attendance", "{'id':5004,'community_id':1,'type':4,'sub_type':1,'user_id':1001,'time':" + today(8) + ",'end_time':" + today(17) + "}");
        openOwnDiary();
        // The summary button in the action bar opens the monthly statistics.
        mActivity.getActionBar().getCustomView().findViewById(R.id.summary).performClick();
        // Waits for the arrival time to appear, since the counts arrive after the fragment is
        // shown.
        waitFor(() -> top() instanceof AttendanceMonthlyFragment && text(top().requireView()).contains("08:00"));

        View month = top().requireView();
        // The enter-days line must equal the resource formatted with the arguments 1, 9 and 0.
        assertEquals(mActivity.getString(R.string.toddler_event_attendance_summary_enter_days, 1, 9, 0),
                ((TextView) month.findViewById(R.id.attendance_enter_days)).getText().toString());
        assertEquals("08:00", ((TextView) month.findViewById(R.id.arrival_time)).getText().toString());
        String absences = ((TextView) month.findViewById(R.id.absence_event_detail)).getText().toString();
        // The type 4 event with sub_type 1 is counted once under the sick-leave label.
        assertTrue(absences, absences.contains(mActivity.getString(R.string.event_absence_sick_leave) + "(1)"));
    }

    @Test
    public void staffHealthIsKeptAndListed() {
        ToddlerHealthTabFragment health = openHealth();
        // Tapping the staff member's row opens their health record.
        clickRow(((PullToRefreshListView) health.requireView().findViewById(R.id.pullToRefreshListView)).getRefreshableView(), "Amy Teacher");
        waitFor(() -> top() instanceof HealthGuestFragment);
        // The record is saved with its default values.
        mActivity.getTextButton().performClick();

        // The list is made anew when the record closes.
        waitFor(() -> top() == health && text(health.requireView()).contains("36.5"));
        JSONObject kept = kept("health").get(0);
        assertEquals(1001, kept.optInt("user_id"));
        // identify is 0 for a staff record; guest records below are kept with 1.
        assertEquals(0, kept.optInt("identify"));
    }

    @Test
    public void guestHealthIsKeptAndListedPerGuest() throws Exception {
        ToddlerHealthTabFragment health = openHealth();
        // Switches the health tab to its guest list.
        mActivity.getActionBar().getCustomView().findViewById(R.id.seg_selection_all).performClick();
        idle();
        // The guest list's "+" shows on the first visit.
        assertTrue(mActivity.isFloatShown());
        for (String name : new String[] {"Visitor Zhang", "Plumber Lee"}) {
            // Behind the licence check: the guest record its allowed branch opens, and the dialog its name row opens.
            health.pushZFragment(HealthGuestFragment.newInstance(1, 0, Event.ET_Health, null, null, true, null));
            waitFor(() -> top() instanceof HealthGuestFragment);
            ListView rows = top().requireView().findViewById(R.id.list);
            Object nameRow = rows.getAdapter().getItem(rowWith(rows, "Name"));
            // showTextDialog is private on the row, so reflection calls it with the name label, as
            // tapping the row would.
            Method ask = nameRow.getClass().getDeclaredMethod("showTextDialog", int.class, String.class);
            ask.setAccessible(true);
            ask.invoke(nameRow, R.string.event_babyfile_name, null);
            ((TextView) dialog("Unit_TextDialog").findViewById(android.R.id.edit)).setText(name);
            // The positive button puts the typed name into the record before it is saved.
            press("Unit_TextDialog", DialogInterface.BUTTON_POSITIVE);
            mActivity.getTextButton().performClick();
            waitFor(() -> top() == health);
        }

        // The guest list counts both saved guests.
        waitFor(() -> text(health.requireView()).contains("Visitors: 2"));
        assertTrue(text(health.requireView()).contains("Visitor Zhang"));
        assertEquals(1, kept("health").get(0).optInt("identify"));
        // Guest records are kept with identify 1 and community 1.
        assertEquals(1, kept("health").get(0).optInt("community_id"));
    }

    @Test
    public void visitorQrCodeHoldsTheCommunity() throws Exception {
        ToddlerHealthTabFragment health = openHealth();
        // What the guest tab's barcode button opens.
        health.pushZFragment(GuestBarcodeFragment.newInstance());
        // The code image is made after the fragment opens, so the test waits for the drawable to
        // become a bitmap.
        waitFor(() -> top() instanceof GuestBarcodeFragment
                && ((ImageView) top().requireView().findViewById(R.id.barcode)).getDrawable() instanceof BitmapDrawable);

        Bitmap code = ((BitmapDrawable) ((ImageView) top().requireView().findViewById(R.id.barcode)).getDrawable()).getBitmap();
        // Copies the pixels into ZXing's luminance source and binarizes them so QRCodeReader can
        // decode the image.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        // The code holds only the community id, "1".
        assertEquals("1", new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    public void scanClockInRecordsTheArrival() {
        ChildrenFragment children = logInAs("teacher@standin.test", "teacher123");
        // Behind the licence check: what the scanner it opens hands back.
        scanned(children, "/qrcode/kindergarten/1/a7c3e9/");
        // A current unit code opens the barcode event screen.
        waitFor(() -> top() instanceof AddBarcodeEventFragment);
        top().requireView().findViewById(R.id.arrival).performClick();

        waitFor(() -> kept("attendance").size() == 1);
        // Pressing arrival keeps a type Attendance_Arrival entry for keeper 1001.
        assertEquals(Event.Attendance_Arrival, kept("attendance").get(0).optInt("type"));
        assertEquals(1001, kept("attendance").get(0).optInt("user_id"));

        // A second arrival the same day is refused as already recorded.
        waitFor(() -> top() instanceof AddBarcodeEventFragment && alert("tag_alert") != null);
        // Dismissed so the next wait can see that no alert is left from the first scan.
        alert("tag_alert").dismiss();
        scanned(children, "/qrcode/kindergarten/1/a7c3e9/");
        waitFor(() -> top() instanceof AddBarcodeEventFragment && alert("tag_alert") == null);
        top().requireView().findViewById(R.id.arrival).performClick();
        waitFor(() -> alert("tag_alert") != null);
        // The second press shows the same alert text, and the store still holds a single entry.
        assertEquals(mActivity.getString(R.string.add_barcode_event_success_arrival),
                ((TextView) alert("tag_alert").getDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, kept("attendance").size());
    }

    @Test
    public void scannedCodesAreVerifiedByKind() {
        ChildrenFragment children = logInAs("teacher@standin.test", "teacher123");
        // A replaced code of the unit has expired.
        scanned(children, "/qrcode/kindergarten/1/0ld0ld/");
        waitFor(() -> mActivity.getString(R.string.scan_qrcode_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(top() instanceof AddBarcodeEventFragment);

        // The exit code opens the outing check, which keeps the outing.
        scanned(children, "/qrcode/exit/1/b5d2f1/");
        waitFor(() -> top() instanceof AddOutingEventFragment);
        top().requireView().findViewById(R.id.leave).performClick();
        waitFor(() -> kept("attendance").size() == 1);
        // Pressing leave keeps an Attendance_Outing_Leave entry.
        assertEquals(Event.Attendance_Outing_Leave, kept("attendance").get(0).optInt("type"));
    }

    @Test
    public void scannedUnitCodeWithoutItsIdOpensInTheBrowser() {
        ChildrenFragment children = logInAs("teacher@standin.test", "teacher123");
        // Drains the intents already started during login, so the next one read is the browser's.
        while (Shadows.shadowOf(mActivity).getNextStartedActivity() != null) {
            // dropped
        }
        // A unit path with no id and code after it is not handled in the app.
        scanned(children, "/qrcode/kindergarten");

        Intent browser = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is asked to view the scanned URL as it came.
        assertEquals(mServer.getAddress() + "/qrcode/kindergarten", browser.getDataString());
    }

    @Test
    public void headLongPressOnATileSelectsEveryStaffMember() {
        Fragment unit = openUnitPage("head@standin.test", "head123");
        GridView grid = ((PullToRefreshHeadGridView) unit.requireView().findViewById(R.id.gridView)).getRefreshableView();
        waitFor(() -> text(grid).contains("Amy Teacher"));
        // The tile view is built from the adapter at the member's position and long-pressed.
        grid.getAdapter().getView(rowWith(grid, "Amy Teacher"), null, grid).performLongClick();
        idle();

        // Selection starts on the Unit page with every shown member counted, the pressed one too.
        assertTrue(((ChildrenFragment) unit.getParentFragment()).isSelectionMode(2));
        // The bar button shows the total from KeeperList's getToddlerCount in brackets, so every
        // member is counted as selected.
        assertEquals("(" + KeeperList.getInstance().getToddlerCount() + ")",
                ((TextView) mActivity.getActionBar().getCustomView().findViewById(R.id.button)).getText().toString());
    }

    // ---------------------------------------------------------------- steps

    private ChildrenFragment logInAs(String account, String password) {
        // logIn comes from ProgramJobs and starts from the login screen.
        logIn(account, password);
        // Also waits for keeper 1001, so the staff list is loaded before any page is used.
        waitFor(() -> tabs().getCurrentFragment() instanceof ChildrenFragment && KeeperList.getInstance().getKeeperById(1001) != null);
        return (ChildrenFragment) tabs().getCurrentFragment();
    }

    /** The Unit page of the children tab. */
    private Fragment openUnitPage(String account, String password) {
        ChildrenFragment children = logInAs(account, password);
        // The seg_toddler segment in the action bar switches the children tab to the Unit page.
        mActivity.getActionBar().getCustomView().findViewById(R.id.seg_toddler).performClick();
        waitFor(() -> children.getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_TODDLER) != null);
        return children.getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_TODDLER);
    }

    private void openUnitAddMenuItem(int item) {
        Fragment unit = openUnitPage("head@standin.test", "head123");
        // Waits for a listed member's name so the staff who will receive the menu's events are
        // loaded.
        waitFor(() -> text(unit.requireView()).contains("Eve Proxy"));
        // The floating handle opens the FilterMenuLayout, whose children are the add menu's items.
        find(mActivity.findViewById(android.R.id.content), FloatHandle.class).performClick();
        idle();
        ((ViewGroup) find(mActivity.findViewById(android.R.id.content), FilterMenuLayout.class)).getChildAt(item).performClick();
        // Every item opens some EventBaseFragment; callers cast to the one they expect.
        waitFor(() -> top() instanceof EventBaseFragment);
    }

    /** A teacher sees only herself on the Unit page, whose diary then opens by itself. */
    private ToddlerEventListFragment openOwnDiary() {
        openUnitPage("teacher@standin.test", "teacher123");
        waitFor(() -> top() instanceof ToddlerEventListFragment);
        return (ToddlerEventListFragment) top();
    }

    private ToddlerEventListFragment openDiaryOnUnitPage(String account, String password, String name) {
        return openDiary(openUnitPage(account, password), name);
    }

    /** Taps a staff member's tile on the Unit page. */
    private ToddlerEventListFragment openDiary(Fragment unit, String name) {
        // The tile grid is wrapped in a PullToRefreshHeadGridView; the inner GridView holds the
        // tiles.
        GridView grid = ((PullToRefreshHeadGridView) unit.requireView().findViewById(R.id.gridView)).getRefreshableView();
        waitFor(() -> text(grid).contains(name));
        // The tile is built from the adapter rather than found among laid-out children, so one off
        // screen still works.
        grid.getAdapter().getView(rowWith(grid, name), null, grid).performClick();
        waitFor(() -> top() instanceof ToddlerEventListFragment);
        return (ToddlerEventListFragment) top();
    }

    private void openDiaryItem(ToddlerEventListFragment diary, String words) {
        ListView list = ((PullToRefreshListView) diary.requireView().findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> text(list).contains(words));
        clickRow(list, words);
        // Returns once whatever the item opens has replaced the diary on top.
        waitFor(() -> top() != diary);
    }

    /** What a diary's event button opens once the licence check lets it. */
    private void openEditor(ToddlerEventListFragment diary, int toddlerId, Event.EventType type) {
        // Pushes the editor for this staff member and event type onto the diary, with the diary
        // passed in as the last argument.
        diary.pushZFragment(EventBaseFragment.newInstance(1, toddlerId, type, null, null, false, diary));
        waitFor(() -> top() instanceof EventBaseFragment);
    }

    /** The Unit page's health button, as the head. */
    private ToddlerHealthTabFragment openHealth() {
        openUnitPage("head@standin.test", "head123");
        // ib_more in the action bar is the Unit page's health button.
        mActivity.getActionBar().getCustomView().findViewById(R.id.ib_more).performClick();
        // Also waits for a staff row, so callers can tap one right away.
        waitFor(() -> top() instanceof ToddlerHealthTabFragment && text(top().requireView()).contains("Amy Teacher"));
        return (ToddlerHealthTabFragment) top();
    }

    /** The scanner's answer (request 5001) with a code of the stand-in. */
    private void scanned(ChildrenFragment children, String path) {
        // The scanner's result carries the whole URL under "result", so paths are joined to
        // mServer's address.
        children.onActivityResult(5001, Activity.RESULT_OK, new Intent().putExtra("result", mServer.getAddress() + path));
    }

    // ---------------------------------------------------------------- helpers

    private DialogFragment alert(String tag) {
        // Alerts are shown on the activity's fragment manager, not a child one, and this returns
        // null when none is shown.
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ZFragment top() {
        return mActivity.findTopStackZFragment();
    }

    private static void idle() {
        // Half a second of main-looper time for posted UI work after a click.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Today at the hour, as the app writes a date. */
    private static JSONObject today(int hour) {
        // Takes today's date from BabyEvent.getIntDate and sets only the hour; createJSONObject
        // then writes it in the app's date format.
        GregorianCalendar day = BabyEvent.getIntDate(new GregorianCalendar(), true);
        day.set(Calendar.HOUR_OF_DAY, hour);
        return BabyEvent.createJSONObject(day);
    }

    /** An event as the stand-in keeps one that was sent earlier (single quotes for double). */
    private void seed(String kind, String json) {
        JSONObject entry = new JSONObject();
        Store.put(entry, "kind", kind);
        try {
            // Single quotes become double ones, so a seeded text cannot itself contain an
            // apostrophe.
            Store.put(entry, "event", new JSONObject(json.replace('\'', '"')));
        } catch (org.json.JSONException e) {
            // The checked JSON error is rethrown with the bad text as its message, so a typo in a
            // seed names itself.
            throw new IllegalArgumentException(json, e);
        }
        // The store is locked while the entry is appended, the same lock kept holds while reading.
        synchronized (mServer.getStore()) {
            mServer.getStore().array("teacherevents").put(entry);
        }
    }

    /** The staff events of this kind that the stand-in keeps. */
    @Override
    protected List<JSONObject> kept(String kind) {
        // Keeps the store's order, so index 0 is the first event of that kind; an unknown kind
        // gives an empty list.
        List<JSONObject> events = new ArrayList<>();
        synchronized (mServer.getStore()) {
            JSONArray all = mServer.getStore().array("teacherevents");
            for (int i = 0; i < all.length(); i++) {
                if (kind.equals(all.optJSONObject(i).optString("kind"))) {
                    events.add(all.optJSONObject(i).optJSONObject("event"));
                }
            }
        }
        return events;
    }

    /** The position of the list's row that shows the words. */
    private static int rowWith(AbsListView list, String words) {
        // Every row is built fresh from the adapter, so rows not laid out are searched too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).contains(words)) {
                return i;
            }
        }
        // Fails with the whole list's text, so the message shows what the rows held.
        throw new AssertionError("no row with " + words + " in " + text(list));
    }

    private static void clickRow(ListView list, String words) {
        // tapRow comes from ProgramJobs; the idle lets the fragment the row opens come up.
        tapRow(list, words);
        idle();
    }

    private static void clickRow(AbsListView list, int row) {
        // click comes from ProgramJobs and taps the row at that position.
        click(list, row);
        idle();
    }
}
