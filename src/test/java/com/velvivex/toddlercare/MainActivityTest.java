/*
 * Drives the app from launch to the home tabs against a StandInServer that each test starts and
 * stops. setUp starts the server, the androidx.startup provider and the login permissions, then
 * builds MainActivity and lets the splash pass. Tests log in through the login fragment's fields
 * and poll with waitFor, which idles the main looper while the server answers on its own threads.
 * The static startProviders, logIn and waitFor are shared with the other test classes in the
 * package.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.home.TabsFragment;
import com.velvivex.toddlercare.login.LoginFragment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

/** The start: splash, login with an account of the stand-in, the home tabs on the children tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One server per test: it is started before the activity is built and stopped only after the
     * activity is destroyed.
     */
    private StandInServer mServer;
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        // Runs before the activity is built, matching a device, where the manifest's providers
        // start before any activity.
        startProviders();
        // The user answers the notification prompt that login asks for.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtility.getLoginPermissions());
        // setup() takes the activity through create, start, resume and visible, so the splash is
        // already up when the looper is idled.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // The splash stays a second, then the login screen comes.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        // Reverses setUp's order: the activity is taken down fully before its server stops.
        mController.pause().stop().destroy();
        mServer.stop();
    }

    @Test
    public void loginShowsHomeTabsOnChildren() {
        MainActivity activity = mController.get();
        logIn(activity, "teacher@standin.test", "teacher123");
        // Each link is null-checked, because the online fragment, its tabs and the current tab
        // appear one after another as login completes.
        waitFor(() -> activity.getOnlineFragment() != null && activity.getOnlineFragment().getHomeTabs() != null
                && activity.getOnlineFragment().getHomeTabs().getCurrentFragment() != null);

        TabsFragment tabs = activity.getOnlineFragment().getHomeTabs();
        assertEquals("children", tabs.getCurrentTabTag());
        assertTrue(tabs.getCurrentFragment() instanceof ChildrenFragment);
        // A null login fragment shows it was removed, not merely hidden, once home is shown.
        assertNull(activity.getLoginFragment());
    }

    @Test
    public void childrenTabListsTheTeachersClass() {
        MainActivity activity = mController.get();
        logIn(activity, "teacher@standin.test", "teacher123");
        // The children of the stand-in's data in the class the teacher owns (Bunny Class), and no other.
        waitFor(() -> childrenListText(activity).contains("Leo Wang"));

        String listed = childrenListText(activity);
        assertTrue(listed, listed.contains("Bunny Class") && listed.contains("Mia Chen"));
        // A name from another class and that class's title must be absent, so the list holds the
        // teacher's class only.
        assertFalse(listed, listed.contains("Ava Lin") || listed.contains("Panda Class"));
    }

    @Test
    public void childrenTabKeepsItsBarAndDropsTheServerTipOnceTheGroupsSync() {
        MainActivity activity = mController.get();
        logIn(activity, "teacher@standin.test", "teacher123");
        waitFor(() -> childrenListText(activity).contains("Leo Wang"));

        // The login screen goes after its exit animation, when the tab has set its own bar.
        assertNotNull(activity.getActionBar().getCustomView().findViewById(R.id.segmentControl));
        // Found by tag as in childrenListText; it exists here because the wait above already saw
        // its rows.
        Fragment all = activity.getOnlineFragment().getHomeTabs().getCurrentFragment()
                .getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_BABY_ALL);
        // The tip shown while the group list was first asked for goes when the IM gateway answers.
        waitFor(() -> !all.requireView().findViewById(R.id.tv_network_error).isShown());
    }

    /** The words of every row of the children tab's list (its "all" page), or "" before it is shown. */
    private static String childrenListText(MainActivity activity) {
        // Any link may still be null while login and tab creation are under way. Any null yields
        // "", so waitFor can call this freely.
        TabsFragment tabs = activity.getOnlineFragment() == null ? null : activity.getOnlineFragment().getHomeTabs();
        Fragment children = tabs == null ? null : tabs.getCurrentFragment();
        Fragment all = children == null ? null
                : children.getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_BABY_ALL);
        if (all == null || all.getView() == null) {
            return "";
        }
        // The pull-to-refresh view wraps the real ListView. Rows are built through its adapter
        // rather than read from child views, so rows off screen count too.
        ListView list = ((PullToRefreshListView) all.requireView().findViewById(R.id.listView)).getRefreshableView();
        StringBuilder text = new StringBuilder();
        // The adapter is checked at every step; with no adapter the loop appends nothing and ""
        // comes back.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A row of the tile view is a grid, which makes its cells when it is laid out.
            View row = list.getAdapter().getView(i, null, list);
            // The row gets the list's exact width, so a grid row splits into the same cells as on
            // screen. Its height is unspecified, so the row takes all the height it needs.
            row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            appendText(row, text);
        }
        return text.toString();
    }

    /**
     * Appends every TextView's text followed by a newline, depth first. Leaf views that are not
     * TextViews add nothing.
     */
    private static void appendText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void wrongPasswordShowsLoginError() {
        MainActivity activity = mController.get();
        logIn(activity, "teacher@standin.test", "wrong");
        // The failure dialog is recognised only by its fragment tag "login_fail".
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("login_fail") != null);

        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login_fail");
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        // The expected text is built from the same format and password error strings, so it
        // matches whatever locale the resources resolve to.
        String expected = activity.getString(R.string.login_fail, activity.getString(R.string.loginerr_password));
        assertEquals(expected, message.getText().toString());
        assertNotNull(activity.getLoginFragment());
        // Still on login after the failure: no online fragment was ever made.
        assertNull(activity.getOnlineFragment());
    }

    /**
     * Starts the manifest's androidx.startup provider (WorkManager), which a device starts with the program and
     * Robolectric does not; WorkManager is a static, so it is started once a JVM.
     */
    static void startProviders() {
        // WorkManager refuses a second initialization, so the check keeps later tests in the same
        // JVM from setting the provider up again.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class);
        }
    }

    static void logIn(MainActivity activity, String account, String password) {
        // The login screen must be present, meaning the splash has passed; otherwise the assertion
        // fails with this message.
        LoginFragment login = activity.getLoginFragment();
        assertNotNull("the login screen follows the splash", login);
        View root = login.requireView();
        ((EditText) root.findViewById(R.id.username)).setText(account);
        ((EditText) root.findViewById(R.id.password)).setText(password);
        CheckBox agree = root.findViewById(R.id.cb_agree);
        // The agreement box is ticked only when it is shown, so the helper works whether or not
        // the screen asks for it.
        if (agree.isShown()) {
            agree.setChecked(true);
        }
        // Only clicks; callers wait for the outcome themselves, because the answer arrives
        // asynchronously.
        root.findViewById(R.id.login).performClick();
    }

    /** The stand-in answers on its own threads; the app hears it on the main looper. */
    static void waitFor(BooleanSupplier done) {
        // Counted in real time too, so a busy machine gets as long as an idle one.
        long end = System.currentTimeMillis() + 15000;
        // Keeps looping while fewer than 100 passes have run or the 15 s have not passed, and
        // stops as soon as done holds. Each pass advances the looper 100 ms and sleeps 20 ms so
        // server threads can run. For example, 100 passes sleep about 2 s, so on a fast machine
        // the 15 s wall bound decides.
        for (int i = 0; (i < 100 || System.currentTimeMillis() < end) && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it; the loop carries on and the
                // final assertion decides.
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more after the loop, so a condition that turned true during the last pass
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
