/*
 * Drives the class, calendar, roll call, temperature, transfer, absence and class log screens
 * under Robolectric: each test logs in through the helpers inherited from ProgramJobs, pushes the
 * screen's fragment onto a ZFragment, and then acts through views, dialog buttons and the bar's
 * text button. Results are checked by polling with MainActivityTest.waitFor until what kept(...)
 * reports from mServer's store, or the rows a list shows, reflects the action. The tests share the
 * BabyData singleton, mServer's store and the activity in mController. Records written with keep
 * must be added before login so that the screens load them. Class 11 and children 101, 102 and 103
 * are the fixture ids the tests rely on, and babyAll waits for class 11 to be loaded before any
 * class screen is opened.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListFragment;
import com.velvivex.toddlercare.event.AbsenceFragment;
import com.velvivex.toddlercare.event.AskForLeaveFragment;
import com.velvivex.toddlercare.event.TempBabyListFragment;
import com.velvivex.toddlercare.management.DepartmentUtils;
import com.velvivex.toddlercare.toolbox.departmenttransfer.DepartmentTransferFragment;
import com.velvivex.toddlercare.toolbox.departmenttransfer.TransferUnEditFragment;
import com.velvivex.toddlercare.children.BabyRollBookFragment;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.ui.children.DepartmentRollCallFragment;
import com.velvivex.toddlercare.ui.children.RollCallRecordFragment;
import com.velvivex.toddlercare.ui.children.RollCallTimeListFragment;
import com.velvivex.toddlercare.ui.toolbox.ActivityGroupTabFragment;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.management.DepartmentAddFragment;
import com.velvivex.toddlercare.management.DepartmentMgrFragment;
import com.velvivex.toddlercare.toolbox.CommunityDailyFragment;
import com.velvivex.toddlercare.toolbox.CommunityDailyTabFragment;
import com.velvivex.toddlercare.toolbox.EditCommunityDailyFragment;
import com.velvivex.toddlercare.toolbox.departmentlog.DepartmentLogFragment;
import com.velvivex.toddlercare.toolbox.departmentlog.LogEditorFragment;
import com.velvivex.toddlercare.toolbox.departmentlog.LogListFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Classes, roll call, the calendar and absences, from MainActivity and its login screen. */
@RunWith(RobolectricTestRunner.class)
public class ClassJobsTest extends ProgramJobs {
    /** Logs in and waits for the home tabs; answers the tab of this tag, shown. */
    private Fragment home(String account, String password, String tab) {
        // Login has to finish before showTab can look for the home tabs, so the two calls stay in
        // this order.
        logIn(account, password);
        return showTab(tab);
    }

    /**
     * Delegates to waitTop; some callers use the result, and others, such as the last two tests,
     * call it only to wait until that fragment is on top.
     */
    private <T extends Fragment> T top(Class<T> clz) {
        return waitTop(clz);
    }

    private ListView list(Fragment fragment) {
        // PullToRefreshListView wraps a real ListView; the inner list returned here is the one
        // whose adapter includes the header and footer rows.
        return ((PullToRefreshListView) fragment.requireView().findViewById(R.id.pullToRefreshListView)).getRefreshableView();
    }

    private static int rowCount(ListView list) {
        // Subtracts the header and footer views counted by the adapter, so that only data rows
        // remain; for example, 4 adapter items with one header and one footer give 2 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private void clickMenuItem(String tag, int which) {
        // Here which is the index of the item chosen in the menu dialog shown under tag, for
        // example 0 for the first entry of "deleteLogMenu".
        pick(tag, which);
    }

    /**
     * Once the screen has said so, the user goes back (the bar's back button). The wait keeps the clock still, so a save's delayed
     * progress dialog does not come up in front of the answer.
     */
    private void backAfterToast(int message) throws InterruptedException {
        // The string is resolved once, before polling, so the lambda only compares text.
        String text = activity().getString(message);
        // ShadowToast keeps only the latest toast text, so callers reset it before saving;
        // otherwise an earlier toast with the same text would end the wait at once.
        StandInLogin.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        activity().getBackButton().performClick();
    }

    private void writeLog(String description, boolean existing) throws InterruptedException {
        // Works with the editor that is on top at the moment, whether it was opened from the menu
        // handle or from a list row.
        LogEditorFragment editor = top(LogEditorFragment.class);
        if (existing) {
            // A kept log opens read-only, with Edit in the bar.
            activity().getTextButton().performClick();
        }
        // Puts the same text in all three fields, so the contains check at the end matches
        // whichever field the saved log carries.
        for (int id : new int[] {R.id.work_description_editor, R.id.work_improve_editor, R.id.work_plan_editor}) {
            ((EditText) editor.requireView().findViewById(id)).setText(description);
        }
        // Without this reset, the previous log's "saved" toast would satisfy backAfterToast before
        // the current save had been answered.
        ShadowToast.reset();
        // After the Edit press, or straight away for a new log, the bar's text button saves the
        // log.
        activity().getTextButton().performClick();
        backAfterToast(R.string.saved);
        // Checks the whole departmentlogs list as text, so the position of the edited log does not
        // matter.
        assertTrue(kept("departmentlogs").toString().contains(description));
    }

    /** Types text into the edit-text dialog of this tag and presses OK. */
    private void typeInDialog(String tag, String text) {
        // Fills the first EditText found in the dialog's window and then presses its positive
        // button, the same order in which a user would type and confirm.
        find(dialog(tag).getWindow().getDecorView(), EditText.class).setText(text);
        press(tag, DialogInterface.BUTTON_POSITIVE);
    }

    private JSONObject keptDepartment(String name) {
        // Linear scan that returns the first department with this name; it returns null when there
        // is none, which lets waitFor callers poll on a non-null result.
        for (JSONObject department : kept("departments")) {
            if (department.optString("name").equals(name)) {
                return department;
            }
        }
        return null;
    }

    @Test
    public void headAddsAClassAndEditsIt() {
        // Only the head account is used to reach class management through the toolbox tab.
        ZFragment toolbox = (ZFragment) home("head@standin.test", "head123", "toolbox");
        toolbox.pushZFragment(DepartmentMgrFragment.newInstance());
        // Once the classes the login loads are listed: a load still going would list them again after the new one.
        ListView classes = top(DepartmentMgrFragment.class).requireView().findViewById(R.id.list);
        MainActivityTest.waitFor(() -> classes.getAdapter().getCount() == kept("departments").size());
        // The licence check in front of adding lets this through when the unit is licensed.
        top(DepartmentMgrFragment.class).pushZFragment(DepartmentAddFragment.newInstance(null));
        View add = top(DepartmentAddFragment.class).requireView();
        // Tapping the name row opens the text dialog tagged "classname"; the slogan is a plain
        // EditText on the page.
        add.findViewById(R.id.layoutName).performClick();
        typeInDialog("classname", "Kitten Class");
        ((EditText) add.findViewById(R.id.editText)).setText("Small paws");
        mController.get().getTextButton().performClick();
        // The save is asynchronous, so the test waits until the new class appears on the server
        // before reading its slogan.
        MainActivityTest.waitFor(() -> keptDepartment("Kitten Class") != null);
        assertEquals("Small paws", keptDepartment("Kitten Class").optString("slogan"));

        // The count is taken after the add, and the list is waited on until it matches, so that
        // BabyData already holds the new class when getClassById looks it up.
        int classCount = kept("departments").size();
        MainActivityTest.waitFor(() -> classes.getAdapter().getCount() == classCount);
        Department kitten = BabyData.getInstance().getClassById(keptDepartment("Kitten Class").optInt("departmentid"));
        // Passing a Department rather than null opens the editor in edit mode, which the prefilled
        // detail text then confirms.
        top(DepartmentMgrFragment.class).pushZFragment(DepartmentAddFragment.newInstance(kitten));
        View edit = top(DepartmentAddFragment.class).requireView();
        assertEquals("Kitten Class", ((TextView) edit.findViewById(R.id.layoutName).findViewById(R.id.detail)).getText().toString());
        edit.findViewById(R.id.layoutName).performClick();
        typeInDialog("classname", "Kitten Room");
        mController.get().getTextButton().performClick();
        MainActivityTest.waitFor(() -> keptDepartment("Kitten Room") != null);
        // The same departmentid and an unchanged class count show that the edit renamed the class
        // instead of adding a second one.
        assertEquals(kitten._classId, keptDepartment("Kitten Room").optInt("departmentid"));
        assertEquals(classCount, kept("departments").size());
    }

    @Test
    public void headWritesTodaysPlanInTheCalendar() throws Exception {
        ZFragment toolbox = (ZFragment) home("head@standin.test", "head123", "toolbox");
        toolbox.pushZFragment(CommunityDailyTabFragment.newInstance());
        CommunityDailyTabFragment tabs = top(CommunityDailyTabFragment.class);
        // The month page is a child fragment of the tab, and the editor is pushed only once that
        // page has appeared.
        MainActivityTest.waitFor(() -> tabs.getChildFragmentManager().findFragmentById(R.id.content_layout) instanceof CommunityDailyFragment);
        // The licence check in front of Edit lets this through when the unit is licensed: today, no plan yet.
        tabs.pushZFragment(EditCommunityDailyFragment.newInstance(BabyData.getInstance().getCommunityId(), new GregorianCalendar(), null));
        ListView rows = top(EditCommunityDailyFragment.class).requireView().findViewById(R.id.listView);
        // Rows are built through the adapter, so every row is reached whether or not it is laid
        // out; rows without an editText are left alone.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (row != null && row.findViewById(R.id.editText) != null) {
                ((EditText) row.findViewById(R.id.editText)).setText("Picnic in the park");
            }
        }
        mController.get().getTextButton().performClick();
        backAfterToast(R.string.saved);
        assertTrue(kept("calendars").toString().contains("Picnic in the park"));
        // The editor was opened with the community id, and the first kept calendar entry carries
        // department 0.
        assertEquals(0, kept("calendars").get(0).optInt("department"));

        CommunityDailyTabFragment back = top(CommunityDailyTabFragment.class);
        // After going back, the month page has to show the typed plan, which checks that the tab
        // reloads what was just saved.
        MainActivityTest.waitFor(() -> {
            Fragment month = back.getChildFragmentManager().findFragmentById(R.id.content_layout);
            return month != null && month.getView() != null && text(month.getView()).contains("Picnic in the park");
        });
    }

    @Test
    public void planRowShowsWhatWasTypedForIt() {
        ZFragment toolbox = (ZFragment) home("head@standin.test", "head123", "toolbox");
        // The licence check in front of Edit lets this through when the unit is licensed: today, no plan yet.
        toolbox.pushZFragment(EditCommunityDailyFragment.newInstance(BabyData.getInstance().getCommunityId(), new GregorianCalendar(), null));
        ListView rows = top(EditCommunityDailyFragment.class).requireView().findViewById(R.id.listView);
        String outdoor = activity().getString(R.string.data_daily_active_outdoor);
        // Clicking the outdoor row opens the "Unit_TextDialog" text dialog, whose OK writes the
        // text into that row.
        shownRow(rows, outdoor).performClick();
        typeInDialog("Unit_TextDialog", "Kite flying");
        // The row is looked up again rather than reused, because the view returned earlier is a
        // fresh build that does not change afterwards.
        assertTrue(textOf(shownRow(rows, outdoor)).contains("Kite flying"));
    }

    /** The children tab's "all" page, with the teacher's class listed. */
    private ZFragment babyAll() {
        // Uses the teacher account, whose children tab lists class 11.
        Fragment children = home("teacher@standin.test", "teacher123", "children");
        // A one-element array is used because the lambda cannot assign a local variable, yet the
        // fragment it finds is needed afterwards.
        Fragment[] all = new Fragment[1];
        // Waits for three things: the "all" child fragment exists, its view has been made, and
        // class 11 has loaded into BabyData.
        MainActivityTest.waitFor(() -> (all[0] = children.getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_BABY_ALL)) != null
                && all[0].getView() != null && BabyData.getInstance().getClassById(11) != null);
        return (ZFragment) all[0];
    }

    /** The row of the list that shows this text (rows made by its adapter), or null. */
    private static View row(ListView list, String text) {
        // Header rows are included, because the loop covers the adapter's full count; the first
        // row whose text contains the string wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null && text(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Keeps a child event as the stand-in keeps what another device sent. */
    private void keep(int babyId, int type, JSONObject time, JSONObject event) {
        // Each entry gets a fresh id from the store, and its nested baby object repeats babyId.
        JSONObject entry = new JSONObject();
        Network.jsonObjectPut(entry, "eventid", mServer.getStore().nextId());
        Network.jsonObjectPut(entry, "babyid", babyId);
        Network.jsonObjectPut(entry, "type", type);
        Network.jsonObjectPut(entry, "time", time);
        Network.jsonObjectPut(entry, "event", event);
        Network.jsonObjectPut(entry, "baby", Network.createJSONObject("babyid", babyId));
        // The append locks the store object, so it cannot interleave with other code that
        // synchronizes on the same store.
        synchronized (mServer.getStore()) {
            mServer.getStore().array("events").put(entry);
        }
    }

    private static JSONObject today(int hour) {
        // Takes what BabyEvent.getIntDate gives for now with true, adds hour hours and converts
        // the result; callers pass 0, 8, 17 and 23.
        GregorianCalendar time = BabyEvent.getIntDate(new GregorianCalendar(), true);
        time.add(GregorianCalendar.HOUR_OF_DAY, hour);
        return BabyEvent.createJSONObject(time);
    }

    @Test
    public void rollBookMarksTheAbsentChildUnderItsOwnBar() throws Exception {
        // An absence for child 102 that spans today(0) to today(23) is kept before login, so the
        // roll book finds it on its first load.
        int absence = ItofooProtocol.BabyEvent.ABSENCE.getEvent();
        JSONObject event = Network.createJSONObject("type", absence);
        Network.jsonObjectPut(event, "time", new JSONArray().put(today(0)).put(today(23)));
        keep(102, absence, today(0), event);
        // The licence check in front of the roll book lets this through when the unit is licensed.
        babyAll().pushZFragment(BabyRollBookFragment.newInstance());
        ListView rows = top(BabyRollBookFragment.class).requireView().findViewById(R.id.listView);
        // The absence marker is set once the events have loaded, so the test waits for its
        // visibility and not only for the row.
        MainActivityTest.waitFor(() -> row(rows, "Leo Wang") != null && row(rows, "Leo Wang").findViewById(R.id.absence).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(rows, "Mia Chen").findViewById(R.id.absence).getVisibility());

        // The home tab goes after its exit animation; the roll book keeps its own bar (arrival / leave).
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View bar = mController.get().getActionBar().getCustomView();
        assertEquals(mController.get().getString(R.string.toddler_event_attendance_arrival),
                ((TextView) bar.findViewById(R.id.seg_selection_all)).getText().toString());
    }

    /** Takes the Bunny Class's roll call with these children present, from the children tab. */
    private void takeRollCall(ZFragment all, String... present) {
        // The licence check in front of roll call lets its menu through when the unit is licensed.
        all.pushZFragment(DepartmentRollCallFragment.newInstance(11, "Bunny Class", 0, null));
        ListView rows = top(DepartmentRollCallFragment.class).requireView().findViewById(R.id.listView);
        // The home tabs leave after their exit animation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each click on a child's row marks that child present; children not named stay absent.
        for (String name : present) {
            row(rows, name).performClick();
        }
        // The bar's text button submits the roll call to the server.
        mController.get().getTextButton().performClick();
    }

    private JSONArray keptRollCalls() {
        // A new array is built on every call, so each waitFor poll sees the current store.
        JSONArray found = new JSONArray();
        for (JSONObject event : kept("events")) {
            if (event.optInt("type") == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
                found.put(event);
            }
        }
        return found;
    }

    @Test
    public void classRollCallKeepsWhoIsPresent() throws Exception {
        // One child present out of two: the kept roll call has one actualarrivals entry and two
        // totalbabies entries, and its babyid is 101.
        takeRollCall(babyAll(), "Mia Chen");
        MainActivityTest.waitFor(() -> keptRollCalls().length() == 1);
        JSONObject kept = keptRollCalls().getJSONObject(0);
        assertEquals(101, kept.getInt("babyid"));
        JSONObject event = kept.getJSONObject("event");
        assertEquals(11, event.getJSONObject("class").getInt("classid"));
        assertEquals(1, event.getJSONObject("baby").getJSONArray("actualarrivals").length());
        assertEquals(2, event.getJSONObject("baby").getJSONArray("totalbabies").length());
    }

    @Test
    public void rollCallRecordsOpenAndEditTodaysRollCall() throws Exception {
        ZFragment all = babyAll();
        takeRollCall(all, "Mia Chen");
        MainActivityTest.waitFor(() -> keptRollCalls().length() == 1);
        // Once the roll call screen has closed, whatever fragment is now on top becomes the host
        // for the next push.
        all = (ZFragment) top(Fragment.class);
        all.pushZFragment(RollCallRecordFragment.newInstance(0));
        ListView classes = list(top(RollCallRecordFragment.class));
        MainActivityTest.waitFor(() -> row(classes, "Bunny Class") != null);
        row(classes, "Bunny Class").performClick();
        ListView times = list(top(RollCallTimeListFragment.class));
        // Only one roll call was taken today, so exactly one time row is expected.
        MainActivityTest.waitFor(() -> rowCount(times) == 1);
        // The index skips the header views, so this opens the first data row.
        times.getAdapter().getView(times.getHeaderViewsCount(), null, times).performClick();

        // The record opens with Mia present; Leo came later.
        ListView rows = top(DepartmentRollCallFragment.class).requireView().findViewById(R.id.listView);
        row(rows, "Leo Wang").performClick();
        mController.get().getTextButton().performClick();
        // Saving the edited record adds a second roll call event instead of replacing the first.
        MainActivityTest.waitFor(() -> keptRollCalls().length() == 2);
        String key = keptRollCalls().getJSONObject(0).getJSONObject("event").getString("key");
        // Both events share the same key, which ties the edit to the roll call it changes.
        assertEquals(key, keptRollCalls().getJSONObject(1).getJSONObject("event").getString("key"));
    }

    @Test
    public void batchTemperatureKeepsOneReadingPerChild() throws Exception {
        // The licence check in front of the class's batch menu lets this through when the unit is licensed.
        babyAll().pushZFragment(TempBabyListFragment.newInstance("Bunny Class", new int[] {101, 102}));
        ListView rows = top(TempBabyListFragment.class).requireView().findViewById(R.id.list);
        // The fl_detail area of the row opens the "tempPicker" dialog, which is added
        // asynchronously, hence the wait.
        row(rows, "Mia Chen").findViewById(R.id.fl_detail).performClick();
        MainActivityTest.waitFor(() -> mController.get().getSupportFragmentManager().findFragmentByTag("tempPicker") != null);
        DialogFragment picker = (DialogFragment) mController.get().getSupportFragmentManager().findFragmentByTag("tempPicker");
        ((AlertDialog) picker.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's result reach the list before the save is pressed.
        ShadowLooper.idleMainLooper();
        mController.get().getTextButton().performClick();

        int temperature = ItofooProtocol.BabyEvent.TEMPERATURE.getEvent();
        MainActivityTest.waitFor(() -> kept("events").toString().contains("\"temp\":\"36.5\""));
        JSONObject kept = kept("events").get(0);
        assertEquals(101, kept.getInt("babyid"));
        assertEquals(temperature, kept.getInt("type"));
        // Only the child given a reading is saved; the untouched child produces no event.
        assertEquals(1, kept("events").size());
        // The list leaves the frame once the save has finished.
        MainActivityTest.waitFor(() -> !(mController.get().getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment) instanceof TempBabyListFragment));
    }

    @Test
    public void transferRecordOfAMovedChildIsFilledIn() throws Exception {
        openTransferRecord();
        mController.get().getTextButton().performClick();
        // The transfer record shows as filled in when its isedit field becomes 1.
        MainActivityTest.waitFor(() -> kept("transfers").get(0).optInt("isedit") == 1);
        assertEquals("Panda Class", kept("transfers").get(0).getJSONObject("content").getString("olddep"));
    }

    @Test
    public void aTransferSignatureKeptOverARecreationReopensFromTheSignButton() throws Exception {
        // Opens the old teacher's signature block of the transfer record.
        View block = openTransferRecord().requireView().findViewById(R.id.ll_sign_old_teacher);
        block.findViewById(R.id.btn_sign).performClick();
        // Captures the signing pad started for a result, so that a result can be returned to it.
        ShadowActivity.IntentForResult pad = shadowOf(mController.get()).getNextStartedActivityForResult();
        Bundle result = new Bundle();
        result.putParcelable("signature", Uri.fromFile(SettingsFlowJobsTest.drawn()));
        // The signature Uri goes inside a Bundle stored under "args", the shape in which the
        // result is delivered here.
        shadowOf(mController.get()).receiveResult(pad.intent, Activity.RESULT_OK, new Intent().putExtra("args", result));

        // A turn of the device builds the editor again, still in save mode and with the signature just made.
        mController.recreate();
        // The full class name is given because a different LogEditorFragment is also imported.
        View again = top(com.velvivex.toddlercare.toolbox.departmenttransfer.editor.LogEditorFragment.class).requireView();
        again.findViewById(R.id.ll_sign_old_teacher).findViewById(R.id.btn_sign).performClick();
        // Finding a started SignatureActivity proves the restored editor still wires its sign
        // button.
        pad = shadowOf(mController.get()).getNextStartedActivityForResult();
        assertNotNull("the sign button opened no signing pad", pad);
        assertEquals(SignatureActivity.class.getName(), pad.intent.getComponent().getClassName());
    }

    /** As the head: a child moved between classes, then its record to fill in opened from the transfer records. */
    private Fragment openTransferRecord() throws Exception {
        ZFragment toolbox = (ZFragment) home("head@standin.test", "head123", "toolbox");
        // Both the target class and child 103 must be loaded before the child can be moved.
        MainActivityTest.waitFor(() -> BabyData.getInstance().getClassById(11) != null && BabyData.getInstance().getBabyById(103) != null);
        // Class management moves Ava from the Panda Class to the Bunny Class; the stand-in keeps the record to fill in.
        Department bunny = BabyData.getInstance().getClassById(11);
        // Copies the class's current children and adds child 103, so the new member list keeps the
        // existing ones.
        ArrayList<BabyInformation> babies = new ArrayList<>(BabyData.getInstance().getClassBabies(bunny));
        babies.add(BabyData.getInstance().getBabyById(103));
        // Child 103 is passed in the first id list and nothing in the second, which moves only
        // that child.
        DepartmentUtils.modifyDepartmentBabies(bunny, babies, new ArrayList<>(Arrays.asList(103)), new ArrayList<>(), null);
        // The server records one transfer for the move.
        MainActivityTest.waitFor(() -> kept("transfers").size() == 1);

        // The licence check in front of the toolbox's apps lets this through when the unit is licensed.
        toolbox.pushZFragment(DepartmentTransferFragment.newInstance());
        ListView rows = ((PullToRefreshListView) top(DepartmentTransferFragment.class).requireView()
                .findViewById(R.id.pull_refresh_list)).getRefreshableView();
        String unedited = mController.get().getString(R.string.department_transfer_unedit);
        // Waits until the moved child is listed and the unedited row shows a count containing 1,
        // so that row has something to open.
        MainActivityTest.waitFor(() -> row(rows, "Ava Lin") != null && row(rows, unedited) != null && text(row(rows, unedited)).contains("1"));
        clickRow(rows, unedited);
        ListView logs = ((PullToRefreshListView) top(TransferUnEditFragment.class).requireView()
                .findViewById(R.id.pull_refresh_list)).getRefreshableView();
        MainActivityTest.waitFor(() -> row(logs, "Ava Lin") != null);
        clickRow(logs, "Ava Lin");
        // Returns the transfer editor, not the class log editor of the same simple name.
        return top(com.velvivex.toddlercare.toolbox.departmenttransfer.editor.LogEditorFragment.class);
    }

    private static void clickRow(ListView list, String text) {
        // Delegates to tapRow.
        tapRow(list, text);
    }

    @Test
    public void absenceFromALeaveRequestKeepsItsNote() throws Exception {
        // Builds a leave request for child 101 from 8:00 to 17:00 today, giving "sick" as the
        // reason and a detail text that later becomes the absence note.
        int leave = ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent();
        JSONObject request = Network.createJSONObject("type", leave);
        Network.jsonObjectPut(request, "time1", today(8));
        Network.jsonObjectPut(request, "time2", today(17));
        Network.jsonObjectPut(request, "reasonindex", "sick");
        Network.jsonObjectPut(request, "detail", "Fever since last night");
        keep(101, leave, today(8), request);
        ZFragment all = babyAll();
        all.pushZFragment(BabyEventListFragment.newInstance(101));
        ListView events = ((PullToRefreshListView) top(BabyEventListFragment.class).requireView()
                .findViewById(R.id.listView)).getRefreshableView();
        MainActivityTest.waitFor(() -> row(events, "Leave request") != null);
        clickRow(events, "Leave request");

        // The licence check in front of the reply lets it through when the unit is licensed.
        AskForLeaveFragment askForLeave = top(AskForLeaveFragment.class);
        // Calls the private reply handler directly through reflection; the anonymous helper with
        // an empty onClick only satisfies the parameter.
        Method reply = AskForLeaveFragment.class.getDeclaredMethod("onClickSendReply", ViewOneClickHelper.class);
        reply.setAccessible(true);
        reply.invoke(askForLeave, new ViewOneClickHelper(askForLeave.requireView()) {
            @Override
            public void onClick(View v) {
            }
        });
        // The reply offers to add an absence in a dialog tagged "add_absence_dialog", and its OK
        // opens AbsenceFragment.
        MainActivityTest.waitFor(() -> mController.get().getSupportFragmentManager().findFragmentByTag("add_absence_dialog") != null);
        DialogFragment offer = (DialogFragment) mController.get().getSupportFragmentManager().findFragmentByTag("add_absence_dialog");
        ((AlertDialog) offer.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        EditText note = top(AbsenceFragment.class).requireView().findViewById(R.id.editText);
        // The absence note is filled in beforehand from the leave request's detail.
        assertEquals("Fever since last night", note.getText().toString());
        mController.get().getTextButton().performClick();
        int absence = ItofooProtocol.BabyEvent.ABSENCE.getEvent();
        // The comma after the number keeps, for example, type 1 from matching type 12.
        MainActivityTest.waitFor(() -> kept("events").toString().contains("\"type\":" + absence + ","));
        // Index 1 is used because index 0 holds the leave request that keep added.
        JSONObject kept = kept("events").get(1).getJSONObject("event");
        assertEquals("Fever since last night", kept.getString("note"));
        assertEquals(0, kept.getInt("reason"));
    }

    @Test
    public void classLogAddsTwoEditsAndDeletes() throws Exception {
        // Uses the teacher account, which reaches the class log from the toolbox.
        ZFragment toolbox = (ZFragment) home("teacher@standin.test", "teacher123", "toolbox");
        // The licence check in front of the toolbox's apps lets this through when the unit is licensed.
        toolbox.pushZFragment(DepartmentLogFragment.newInstance());
        DepartmentLogFragment departments = top(DepartmentLogFragment.class);
        ListView rows = list(departments);
        // The adapter is set asynchronously, so it is checked for null before rows are counted.
        MainActivityTest.waitFor(() -> rows.getAdapter() != null && rowCount(rows) > 0);
        // The header count is skipped, so the first class in the list is opened.
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);

        LogListFragment logs = top(LogListFragment.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The menu handle opens an empty log editor for a new log.
        mController.get().findViewById(R.id.menuHandle).performClick();
        writeLog("Painted leaves", false);
        // Listed before the next is written: the list's answer from before the second would otherwise come after its own.
        MainActivityTest.waitFor(() -> rowCount(list(top(LogListFragment.class))) == 1);
        mController.get().findViewById(R.id.menuHandle).performClick();
        writeLog("Sang songs", false);
        ListView logRows = list(top(LogListFragment.class));
        MainActivityTest.waitFor(() -> rowCount(logRows) == 2);

        // The first row opens its log; what is saved replaces it at the stand-in.
        String before = kept("departmentlogs").toString();
        logRows.performItemClick(null, logRows.getHeaderViewsCount(), 0);
        writeLog("Painted autumn leaves", true);
        List<JSONObject> saved = kept("departmentlogs");
        // Still two logs, each with an id seen before, so the edit replaced a log instead of
        // adding one.
        assertEquals(2, saved.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(before, before.contains("\"id\":" + saved.get(i).getInt("id") + ","));
            assertEquals("Amy Teacher", saved.get(i).getString("recordername"));
        }
        // Exactly one of the two original texts remains after the edit.
        assertTrue(saved.toString(), saved.toString().contains("\"Painted leaves\"") != saved.toString().contains("\"Sang songs\""));

        ListView after = list(top(LogListFragment.class));
        // Calls the long-click listener directly on the first data row, which opens the
        // "deleteLogMenu" menu.
        after.getOnItemLongClickListener().onItemLongClick(after, null, after.getHeaderViewsCount(), 0);
        clickMenuItem("deleteLogMenu", 0);
        // Waits for the server and then for the list, because the list refreshes only after the
        // delete is answered.
        MainActivityTest.waitFor(() -> kept("departmentlogs").size() == 1);
        MainActivityTest.waitFor(() -> rowCount(after) == 1);
    }

    @Test
    public void activityGroupRollCallShowsTheGroupsUnderItsTabs() {
        ZFragment toolbox = (ZFragment) home("teacher@standin.test", "teacher123", "toolbox");
        MainActivityTest.waitFor(() -> BabyData.getInstance().getClassById(11) != null);
        // As the toolbox's group roll call tile opens it.
        toolbox.pushZFragment(ActivityGroupTabFragment.newInstance());
        View tab = top(ActivityGroupTabFragment.class).requireView();
        GridView groups = ((PullToRefreshGridView) tab.findViewById(R.id.gridView)).getRefreshableView();
        // Waits for the single group tile to be laid out with a height, so that the click reaches
        // it.
        MainActivityTest.waitFor(() -> groups.getChildCount() == 1 && groups.getChildAt(0).getHeight() > 0);
        groups.getChildAt(0).performClick();
        // The group tile opens the same roll call screen as a class does.
        top(DepartmentRollCallFragment.class);
    }

    @Test
    public void classRollCallClosedAtOnceLeavesTheHomeTabs() {
        babyAll().pushZFragment(DepartmentRollCallFragment.newInstance(11, "Bunny Class", 0, null));
        // Runs the pending transaction, so the roll call fragment has been added before back is
        // pressed.
        mController.get().getSupportFragmentManager().executePendingTransactions();
        // Closed before its title bar's posted work has run.
        mController.get().onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After closing the roll call, the home tab's OnlineFragment is expected on top again.
        top(OnlineFragment.class);
    }
}
