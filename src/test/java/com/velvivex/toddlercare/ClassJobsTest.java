package com.velvivex.toddlercare;

import static com.velvivex.toddlercare.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.home.TabsFragment;
import com.velvivex.toddlercare.toolbox.departmentlog.DepartmentLogFragment;
import com.velvivex.toddlercare.toolbox.departmentlog.LogEditorFragment;
import com.velvivex.toddlercare.toolbox.departmentlog.LogListFragment;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Classes, roll call, the calendar and absences, from MainActivity and its login screen. */
@RunWith(RobolectricTestRunner.class)
public class ClassJobsTest {
    private StandInServer mServer;
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        MainActivityTest.startProviders();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtility.getLoginPermissions());
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mServer.stop();
    }

    /** Logs in and waits for the home tabs; answers the tab of this tag, shown. */
    private Fragment home(String account, String password, String tab) {
        MainActivity activity = mController.get();
        MainActivityTest.logIn(activity, account, password);
        waitFor(() -> activity.getOnlineFragment() != null && activity.getOnlineFragment().getHomeTabs() != null
                && activity.getOnlineFragment().getHomeTabs().getCurrentFragment() != null);
        TabsFragment tabs = activity.getOnlineFragment().getHomeTabs();
        tabs.setCurrentTabByTag(tab);
        waitFor(() -> tabs.getCurrentFragment() != null && tabs.getCurrentFragment().getView() != null);
        return tabs.getCurrentFragment();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T top(Class<T> clz) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> (found[0] = mController.get().getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment)) != null
                && clz.isInstance(found[0]) && found[0].getView() != null);
        return (T) found[0];
    }

    private ListView list(Fragment fragment) {
        return ((PullToRefreshListView) fragment.requireView().findViewById(R.id.pullToRefreshListView)).getRefreshableView();
    }

    private static int rowCount(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private JSONArray kept(String key) {
        synchronized (mServer.getStore()) {
            return Network.parseJSONArray(mServer.getStore().array(key).toString());
        }
    }

    private void clickMenuItem(String tag, int which) {
        waitFor(() -> mController.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment menu = (DialogFragment) mController.get().getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) menu.requireDialog()).getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    private void writeLog(String description, boolean existing) {
        LogEditorFragment editor = top(LogEditorFragment.class);
        if (existing) {
            // A kept log opens read-only, with Edit in the bar.
            mController.get().getTextButton().performClick();
        }
        for (int id : new int[] {R.id.work_description_editor, R.id.work_improve_editor, R.id.work_plan_editor}) {
            ((EditText) editor.requireView().findViewById(id)).setText(description);
        }
        mController.get().getTextButton().performClick();
        waitFor(() -> kept("departmentlogs").toString().contains(description));
        mController.get().onBackPressed();
    }

    @Test
    public void classLogAddsTwoEditsAndDeletes() throws Exception {
        ZFragment toolbox = (ZFragment) home("teacher@standin.test", "teacher123", "toolbox");
        // The licence check in front of the toolbox's apps lets this through when the unit is licensed.
        toolbox.pushZFragment(DepartmentLogFragment.newInstance());
        DepartmentLogFragment departments = top(DepartmentLogFragment.class);
        ListView rows = list(departments);
        waitFor(() -> rows.getAdapter() != null && rowCount(rows) > 0);
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);

        LogListFragment logs = top(LogListFragment.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mController.get().findViewById(R.id.menuHandle).performClick();
        writeLog("Painted leaves", false);
        top(LogListFragment.class);
        mController.get().findViewById(R.id.menuHandle).performClick();
        writeLog("Sang songs", false);
        ListView logRows = list(top(LogListFragment.class));
        waitFor(() -> rowCount(logRows) == 2);

        // The first row opens its log; what is saved replaces it at the stand-in.
        logRows.performItemClick(null, logRows.getHeaderViewsCount(), 0);
        writeLog("Painted autumn leaves", true);
        JSONArray saved = kept("departmentlogs");
        assertEquals(2, saved.length());
        assertTrue(saved.toString(), saved.toString().contains("Painted autumn leaves") && !saved.toString().contains("\"Painted leaves\""));
        assertEquals("Amy Teacher", saved.getJSONObject(0).getString("recordername"));

        ListView after = list(top(LogListFragment.class));
        after.getOnItemLongClickListener().onItemLongClick(after, null, after.getHeaderViewsCount(), 0);
        clickMenuItem("deleteLogMenu", 0);
        waitFor(() -> kept("departmentlogs").length() == 1);
        waitFor(() -> rowCount(after) == 1);
    }
}
