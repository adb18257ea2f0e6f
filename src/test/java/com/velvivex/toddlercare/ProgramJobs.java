package com.velvivex.toddlercare;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.children.BabyEventListFragment;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.home.TabItemFragment;
import com.velvivex.toddlercare.home.TabsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the *JobsTest classes share: the program started from MainActivity with the stand-in, as MainActivityTest
 * starts it, logged in as a user would, and the look-ups the jobs' tests make on screens, dialogs and the stand-in.
 */
public abstract class ProgramJobs {
    /**
     * Started fresh for each test in startProgram and stopped last in stopProgram; subclasses seed
     * and read its store directly.
     */
    protected StandInServer mServer;
    /**
     * Built and set up in startProgram, then taken through pause, stop and destroy in stopProgram.
     */
    protected ActivityController<MainActivity> mController;
    /**
     * Captured when JUnit creates the instance for a test, before the test body or atNoon can
     * change the default zone, so stopProgram can put it back.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void startProgram() throws Exception {
        // The server comes first so the providers and the activity reach it from their first call.
        // Permissions are granted and beforeStart runs before setup(), which creates, starts and
        // resumes the activity.
        mServer = StandInServer.start();
        MainActivityTest.startProviders();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtility.getLoginPermissions());
        beforeStart();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main-looper tasks that fall due within the next two seconds of Robolectric's
        // paused clock, so delayed start-up work is done before the test begins.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** What a class sets up with the stand-in started, before MainActivity starts. */
    protected void beforeStart() throws Exception {
    }

    /**
     * Runs the program (and the stand-in) in a zone where it is now about noon, as a device there would, so the times a
     * test keeps for today (doses, alarms, opening hours) never run past midnight. The zone is put back after the test.
     */
    protected static void atNoon() {
        // Milliseconds since the epoch, divided into whole hours and taken modulo 24, give the
        // current UTC hour, from 0 to 23.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        // The offset 12 minus the UTC hour makes local time fall in the noon hour: at 03:xx UTC
        // the zone is GMT+09:00, and at 20:xx UTC it is GMT-08:00. Offsets run from +12 down to
        // -11, and %+03d keeps the sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
    }

    @After
    public void stopProgram() {
        // The order matters. The activity is destroyed first, then the library's network singleton
        // is logged out so the next test starts with no session. Queued main-looper work then runs
        // while the server is still up, and only then is the server stopped and the zone restored.
        mController.pause().stop().destroy();
        Network.getInstance().logout();
        ShadowLooper.idleMainLooper();
        mServer.stop();
        TimeZone.setDefault(mZone);
    }

    protected MainActivity activity() {
        // The same activity instance for the whole test, as built by the controller.
        return mController.get();
    }

    /** Logs in on the login screen and waits for the home tabs. */
    protected TabsFragment logIn(String account, String password) {
        MainActivityTest.logIn(activity(), account, password);
        // Returns only once the home tabs exist and one tab's fragment is current, so callers can
        // use tabs().getCurrentFragment() at once.
        MainActivityTest.waitFor(() -> tabs() != null && tabs().getCurrentFragment() != null);
        return tabs();
    }

    /** Fills in and sends the login screen, as MainActivityTest does. */
    protected static void logIn(MainActivity activity, String account, String password) {
        // Unlike the instance logIn, this returns as soon as the form is sent and does not wait
        // for the home tabs.
        MainActivityTest.logIn(activity, account, password);
    }

    protected TabsFragment tabs() {
        OnlineFragment online = activity().getOnlineFragment();
        // Null until the online fragment exists, and still null while it has no home tabs.
        return online == null ? null : online.getHomeTabs();
    }

    /** The home tabs once one of them is shown, or null. */
    static TabsFragment homeTabs(MainActivity activity) {
        OnlineFragment online = activity.getOnlineFragment();
        TabsFragment tabs = online == null ? null : online.getHomeTabs();
        // Unlike tabs(), this is also null while the tabs exist but no tab fragment is current
        // yet.
        return tabs != null && tabs.getCurrentFragment() != null ? tabs : null;
    }

    /** The position of the settings row with this title, or -1. */
    static int settingRow(MainActivity activity, int titleId) {
        TabsFragment tabs = homeTabs(activity);
        // Reads the list with id list in the current tab's view. The result is null, and so -1,
        // when no tab is shown, when its view is not created yet, or when the tab has no such
        // list.
        ListView list = tabs == null || tabs.getCurrentFragment().getView() == null ? null
                : tabs.getCurrentFragment().getView().findViewById(R.id.list);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built anew by the adapter with no view to reuse, so rows scrolled off
            // screen are compared too.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.zlist_title);
            // contentEquals compares the title as plain characters, so styled text still matches;
            // the first matching row wins.
            if (title != null && activity.getString(titleId).contentEquals(title.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the home tab of this tag ("children", "interlocution", "toolbox", "setting") as a tap on it does. */
    @SuppressWarnings("unchecked")
    protected <T extends TabItemFragment> T showTab(String tag) {
        // The switch takes effect on the looper. The wait requires the tag, the fragment and its
        // view, so the returned fragment is ready for findViewById. A T that is not the tab's
        // class fails with ClassCastException where the caller stores it.
        tabs().setCurrentTabByTag(tag);
        MainActivityTest.waitFor(() -> tabs().getCurrentFragment() != null && tabs().getCurrentFragment().getView() != null
                && tag.equals(tabs().getCurrentTabTag()));
        return (T) tabs().getCurrentFragment();
    }

    /** Logs in as the teacher of Bunny Class and opens the diary of this child from the children tab. */
    protected BabyEventListFragment openDiary(String child) {
        logIn("teacher@standin.test", "teacher123");
        // The cast relies on the children tab being the one shown right after login.
        ChildrenFragment children = (ChildrenFragment) tabs().getCurrentFragment();
        // The all-children list is a child fragment added on the looper, so its presence is waited
        // for before requireView.
        MainActivityTest.waitFor(() -> children.getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_BABY_ALL) != null);
        View all = children.getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_BABY_ALL).requireView();
        // The rows live in the inner ListView of the pull-to-refresh wrapper. In the row naming
        // the child, this taps the innermost clickable view that holds the name.
        tapIn(((PullToRefreshListView) all.findViewById(R.id.listView)).getRefreshableView(), child);
        return waitTop(BabyEventListFragment.class);
    }

    protected static ListView diaryRows(BabyEventListFragment diary) {
        // As in the children list, the diary's rows are in the inner ListView of its
        // pull-to-refresh wrapper.
        return ((PullToRefreshListView) diary.requireView().findViewById(R.id.listView)).getRefreshableView();
    }

    /** Waits for the screen on top of the stack to be of this class, with its view. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitTop(Class<T> clz) {
        // The top of the stack is asked for again on every poll, because it changes as screens are
        // pushed.
        MainActivityTest.waitFor(() -> clz.isInstance(activity().findTopStackZFragment())
                && activity().findTopStackZFragment().getView() != null);
        // The cast is already proven by the isInstance check in the wait.
        return (T) activity().findTopStackZFragment();
    }

    /** Goes back, as the back key does, until the home tabs are on top again. */
    protected void backToTabs() {
        // Presses back at most five times, idling after each press so its pop is done before the
        // top is checked again.
        for (int i = 0; i < 5 && !(activity().findTopStackZFragment() instanceof OnlineFragment); i++) {
            activity().onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        MainActivityTest.waitFor(() -> activity().findTopStackZFragment() instanceof OnlineFragment);
    }

    /** The dialog shown under this tag by any screen of the activity, once it is shown. */
    protected Dialog dialog(String tag) {
        // The dialog fragment may belong to any screen's child fragment manager, so the whole tree
        // is searched on each poll.
        MainActivityTest.waitFor(() -> find(activity().getSupportFragmentManager(), tag) != null);
        Dialog dialog = find(activity().getSupportFragmentManager(), tag).getDialog();
        // The tag is the assertion message, so a failure names the dialog that was missing or not
        // showing.
        assertTrue(tag, dialog != null && dialog.isShowing());
        return dialog;
    }

    /**
     * Searches depth first: this manager's own tag first, then each added fragment's child manager
     * in order. A fragment with the tag that is not a DialogFragment is passed over, and the
     * search goes on below it.
     */
    private static DialogFragment find(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof DialogFragment) {
            return (DialogFragment) f;
        }
        for (Fragment child : fm.getFragments()) {
            // Fragments that are not added are skipped, because getChildFragmentManager throws for
            // a fragment not attached to a host.
            DialogFragment found = child.isAdded() ? find(child.getChildFragmentManager(), tag) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The message of the alert shown under this tag. */
    protected String alertText(String tag) {
        // android.R.id.message is the platform AlertDialog's message view; a dialog without one
        // gives a NullPointerException here.
        return ((TextView) dialog(tag).findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the alert shown under this tag. */
    protected void press(String tag, int which) {
        ((AlertDialog) dialog(tag)).getButton(which).performClick();
        // Idles so the work the button's listener posts to the main looper has run before press
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item of this position in the menu shown under this tag. */
    protected void pick(String tag, int position) {
        // The AlertDialog's item list is clicked through click(), which builds the row anew at
        // this adapter position.
        click(((AlertDialog) dialog(tag)).getListView(), position);
    }

    /** Taps the row of the list on screen whose words hold text, as a finger does. */
    protected static void tapRow(ListView list, String text) {
        View row = shownRow(list, text);
        // The position comes from the on-screen row, after shownRow has scrolled it into view.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The row of the list on screen whose words hold text, scrolled to, once there is one. Only the rows the list itself
     * made are read: some rows keep the view they were last given and refill that one.
     */
    protected static View shownRow(ListView list, String text) {
        // Polls until a matching row exists, then calls findRow once more to return it, because
        // the lambda cannot hand back the view.
        MainActivityTest.waitFor(() -> findRow(list, text) != null);
        return findRow(list, text);
    }

    private static View findRow(ListView list, String text) {
        // Pages through the list by setting successive first positions, stepping by one less than
        // the number of attached rows so each page overlaps the last by one row. With 20 items and
        // 6 rows shown, it visits 0, 5, 10 and 15. Math.max keeps the step at least 1 when zero or
        // one row is attached.
        for (int first = 0; first < list.getCount(); first += Math.max(1, list.getChildCount() - 1)) {
            list.setSelection(first);
            // Idles so the list lays out the rows for the new selection before its children are
            // read.
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                // The first attached row on this page whose text contains the text wins, and the
                // list is left scrolled there.
                if (textOf(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Taps, in the row of the list that holds text, the innermost view that hears taps and holds text. */
    protected static void tapIn(ListView list, String text) {
        // The text is used twice: first to find the row, then to find the view to tap inside it.
        tapIn(shownRow(list, text), text);
    }

    /** Taps, under view (a dialog's, say), the innermost view that hears taps and holds text. */
    protected static void tapIn(View view, String text) {
        View target = tappable(view, text);
        assertTrue("nothing to tap with " + text, target != null);
        target.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View tappable(View view, String text) {
        // Children are searched before the view itself, depth first, so the innermost qualifying
        // view wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tappable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // A view qualifies only if it has a click listener, isShown() holds (it and every ancestor
        // are visible and attached), and its textOf contains the text.
        return view.hasOnClickListeners() && view.isShown() && textOf(view).contains(text) ? view : null;
    }

    /** The words of every row of the list, each row made anew by its adapter. */
    protected static String rowsText(AdapterView<?> list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Every adapter row is built fresh, so rows off screen count too. Rows are joined with
            // no separator of their own, since each TextView's text already ends in a newline.
            text.append(textOf(((ListAdapter) list.getAdapter()).getView(i, null, list)));
        }
        return text.toString();
    }

    /** The first view of this class under view (itself included), or null. */
    protected static <T extends View> T find(View view, Class<T> clz) {
        // The view itself is tested first, so a root of the class is returned before any of its
        // children.
        if (clz.isInstance(view)) {
            return clz.cast(view);
        }
        // Searches children in order, depth first; for a view that is not a ViewGroup the loop
        // stops at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), clz);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The words a view shows, each row of its lists included, one a line. */
    protected static String text(View view) {
        StringBuilder text = new StringBuilder();
        appendText(view, text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        // Any view that is INVISIBLE or GONE is left out, with everything under it, the root
        // included.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView adds its text and ends the descent; buttons and edit fields count, being
        // TextViews.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            // An AdapterView with an adapter is read through the adapter, every row built anew,
            // rather than through its attached children. One without an adapter falls through to
            // the ViewGroup branch.
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                appendText(list.getAdapter().getView(i, null, list), text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The words of every text view under view, in order, one a line. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        // Unlike text(), the view passed in is read even when hidden, and lists are read only
        // through their attached children. Below it, every child that is not VISIBLE is skipped.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                    text.append(textOf(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return text.toString();
    }

    /** A copy of what the stand-in keeps under this key, taken under its lock. */
    protected List<JSONObject> kept(String key) {
        // Locks on the store object itself, the same monitor the tests take when they add entries,
        // so the array is not read while it is being written.
        synchronized (mServer.getStore()) {
            JSONArray array = mServer.getStore().array(key);
            // The list is new, but it holds the stored JSONObjects themselves, so changing one
            // changes the store. An entry that is not an object becomes null.
            List<JSONObject> copy = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                copy.add(array.optJSONObject(i));
            }
            return copy;
        }
    }

    /** Taps a row of the list (a position of its adapter, headers included) as a finger does. */
    protected static void click(AdapterView<?> list, int position) {
        // The row is built anew rather than taken from the screen, so a position off screen can be
        // clicked without scrolling.
        View row = ((ListAdapter) list.getAdapter()).getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }
}
