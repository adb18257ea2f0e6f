/*
 * Runs the logged-in app on one fixed screen size and checks that views the screens look up by id
 * are present, shown and of nonzero height. Bar buttons must also lie inside the action bar's
 * custom view. Tests drive the UI as a user would, with long presses, clicks and list rows, and
 * use ProgramJobs for login and the activity. top() idles the looper before reading the fragment
 * in framelayout_fragment, and many calls to it are made only for that idle. childCell and find
 * walk view trees by their text, so tests do not depend on how a row is built.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListFragment;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.children.ToddlerHealthTabFragment;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.interlocution.VerifiedListFragment;
import com.velvivex.toddlercare.setting.UserInterfaceFragment;
import com.velvivex.toddlercare.toddler.event.HealthGuestFragment;
import com.velvivex.toddlercare.toolbox.StandardPhotoSettingsFragment;
import com.velvivex.toddlercare.toolbox.departmenttransfer.DepartmentTransferFragment;
import com.velvivex.toddlercare.ui.children.GuestBarcodeFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Screens whose layouts hold the views their code looks up, where the code expects them. */
@RunWith(RobolectricTestRunner.class)
public class LayoutJobsTest extends ProgramJobs {
    /**
     * The screen is set here so that measured heights and global bar bounds are computed against
     * the same 360dp by 640dp xhdpi screen on every run.
     */
    @Override
    protected void beforeStart() {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
    }

    /**
     * One second of looper time lets pending fragment transactions and bar changes finish;
     * whatever fragment then fills framelayout_fragment is returned.
     */
    private static Fragment top(MainActivity activity) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment);
    }

    /** The view lies within the action bar, where a user sees and taps it. */
    private static void assertInBar(MainActivity activity, View view) {
        View bar = activity.getActionBar().getCustomView();
        // Both rects are in window coordinates, so the containment check compares like with like.
        // getGlobalVisibleRect returns false for a view clipped away entirely, which fails the
        // first assertion.
        Rect inBar = new Rect(), barRect = new Rect();
        assertTrue(view + " is shown", view.isShown() && view.getGlobalVisibleRect(inBar));
        bar.getGlobalVisibleRect(barRect);
        // Rect.contains only requires the outer rect to be non-empty, so a zero-height rect on the
        // bar's edge would pass; the height check rejects it.
        assertTrue(inBar + " within " + barRect, barRect.contains(inBar) && inBar.height() > 0);
    }

    /** The first row of the children tab's list whose words hold the name (a tile row's child cell). */
    private static View childCell(MainActivity activity, String name) {
        // The "all" page is looked up by tag among the current home tab's child fragments. The
        // current tab must therefore be the children tab, or this gives null.
        Fragment all = activity.getOnlineFragment().getHomeTabs().getCurrentFragment()
                .getChildFragmentManager().findFragmentByTag(ChildrenFragment.TAG_FRAGMENT_BABY_ALL);
        // The list fills from server answers heard on the main looper, so this polls until the
        // page has a view and the name is rendered.
        MainActivityTest.waitFor(() -> all.getView() != null && find(all.requireView(), name) != null);
        View text = find(all.requireView(), name);
        View cell = text;
        // Climbs from the matching text to the first ancestor that takes long clicks, the cell the
        // tests press. The loop has no bound, so the name must sit inside such a cell.
        while (!cell.isLongClickable()) {
            cell = (View) cell.getParent();
        }
        return cell;
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text contains the
     * string, or null if none does. A match is by substring, so a label with extra words still
     * counts.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void childDiaryAndSelectionBarsShowTheirButtons() {
        logIn("teacher@standin.test", "teacher123");
        MainActivity activity = activity();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A long press starts the selection: cancel, the select-all segments and the count share the bar.
        childCell(activity, "Mia Chen").performLongClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View bar = activity.getActionBar().getCustomView();
        // Deselecting first fixes the count, whatever the long press selected, so the counter must
        // then read "(0)".
        bar.findViewById(R.id.seg_selection_deselect).performClick();
        ShadowLooper.idleMainLooper();
        assertInBar(activity, bar.findViewById(R.id.seg_selection_all));
        assertEquals("(0)", ((TextView) bar.findViewById(R.id.button)).getText().toString());
        assertInBar(activity, bar.findViewById(R.id.button));
        ((ViewGroup) bar.findViewById(R.id.leftContainer)).getChildAt(0).performClick();

        // A tap opens the child's diary, whose bar holds its "more" button.
        childCell(activity, "Mia Chen").performClick();
        // top() idles long enough for the diary to be pushed; only after that does the bar's right
        // container hold the diary's own button.
        assertTrue(top(activity) instanceof BabyEventListFragment);
        assertInBar(activity, activity.getBarRightContainer().findViewById(R.id.more));
    }

    @Test
    public void addMenuShowsItsArrivalAndDepartureButton() {
        logIn("teacher@standin.test", "teacher123");
        MainActivity activity = activity();
        // Called only to wait until the children list has loaded; the returned cell is not used.
        childCell(activity, "Mia Chen");
        activity.findViewById(R.id.menuHandle).performClick();
        ShadowLooper.idleMainLooper();
        View button = activity.findViewById(R.id.fl_arriveleave);
        assertTrue(button.isShown() && button.getHeight() > 0);
        // The button is matched by the label text somewhere inside it, so a wrapper around the
        // label still passes.
        assertTrue(find(button, activity.getString(R.string.arrival_leave_picker)) != null);
    }

    @Test
    public void unitApplicationFormShowsEveryField() {
        // No login here: the login fragment left by setup must be showing, as requireView below
        // needs it.
        MainActivity activity = mController.get();
        activity.getLoginFragment().requireView().findViewById(R.id.register).performClick();
        // Each top() call idles after the previous click, so the screen it returns is the one that
        // click pushed.
        top(activity).requireView().findViewById(R.id.apply_account).performClick();
        View form = top(activity).requireView();
        // Each form row holds a view with the shared id content. Looking it up inside its row
        // keeps it from matching another row's field.
        for (int row : new int[] {R.id.ll_name, R.id.ll_email, R.id.ll_unitname, R.id.ll_babycount}) {
            View field = form.findViewById(row).findViewById(R.id.content);
            assertTrue(field.isShown() && field.getHeight() > 0);
        }
        assertTrue(form.findViewById(R.id.btn_submit).getHeight() > 0);
    }

    @Test
    public void headOpensPendingReviewsFromTheMessagesBar() {
        logIn("head@standin.test", "head123");
        MainActivity activity = activity();
        // The tab is switched by tag rather than by a tap; two seconds of idle let the tab build
        // its bar.
        activity.getOnlineFragment().getHomeTabs().setCurrentTabByTag("interlocution");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The review entry sits in the bar's left container. Its label must equal the audit title
        // string, and its bounds must lie within the bar.
        View review = activity.getLeftLLView().findViewById(R.id.pendingcheck);
        assertEquals(activity.getString(R.string.interlocution_audit_title), ((TextView) review).getText().toString());
        assertInBar(activity, review);

        review.performClick();
        assertTrue(top(activity) instanceof VerifiedListFragment);
    }

    /** Taps the settings tab's row of this title. */
    private static void openSetting(MainActivity activity, int title) {
        homeTabs(activity).setCurrentTabByTag("setting");
        // Polls until settingRow gives a non-negative index, then clicks that row. The same index
        // is passed as both position and id to the list's item click.
        MainActivityTest.waitFor(() -> settingRow(activity, title) >= 0);
        ListView list = homeTabs(activity).getCurrentFragment().requireView().findViewById(R.id.list);
        list.performItemClick(null, settingRow(activity, title), settingRow(activity, title));
    }

    @Test
    public void authorizationShowsItsRecordsRow() {
        logIn("head@standin.test", "head123");
        MainActivity activity = activity();
        openSetting(activity, R.string.setting_authorization);
        // The authorization screen's records row is found by its id. With no records, tapping it
        // only shows the no-record toast that the last assertion reads.
        View records = top(activity).requireView().findViewById(R.id.ll_item);
        assertTrue(records.isShown() && records.getHeight() > 0);
        assertTrue(find(records, activity.getString(R.string.authorization_record)) != null);
        records.performClick();
        assertEquals(activity.getString(R.string.authorization_no_record_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventMenuShowsEveryEventButtonInItsScrollingGrid() {
        logIn("teacher@standin.test", "teacher123");
        MainActivity activity = activity();
        openSetting(activity, R.string.setting_interface);
        top(activity).requireView().findViewById(R.id.person_event_menu).performClick();

        Fragment menu = top(activity);
        assertTrue(menu instanceof UserInterfaceFragment);
        View grid = menu.requireView().findViewById(R.id.gridLayout);
        // The grid must be the direct child of the scroll view, so every event button can be
        // scrolled to on this small screen.
        assertSame(menu.requireView().findViewById(R.id.scrollView), grid.getParent());
        assertTrue(grid.findViewById(R.id.ev_0).isShown());
        // A non-empty label on the first event button shows the grid was filled, not merely
        // inflated.
        assertTrue(((TextView) grid.findViewById(R.id.ev_0)).getText().length() > 0);
    }

    @Test
    public void standardPhotoInfoTellsWhatTheyAreAndCloses() {
        logIn("teacher@standin.test", "teacher123");
        MainActivity activity = activity();
        // As the toolbox's face photo tile opens it, once the unit's children are known.
        MainActivityTest.waitFor(() -> BabyData.getInstance().getAllBabyIds() != null);
        activity.getOnlineFragment().pushZFragment(StandardPhotoSettingsFragment.newInstance());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The bar's image button opens the info dialog; the dialog's fragment is found by the tag
        // "showInfoDialog".
        activity.getImageButton().performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showInfoDialog");
        Dialog dialog = info.getDialog();
        // The explanation is searched in the dialog window's decor view, because the dialog's
        // views are not in the activity's tree.
        assertTrue(find(dialog.getWindow().getDecorView(), activity.getString(R.string.standard_photo_info_layouts)) != null);

        dialog.findViewById(R.id.tv_confirm).performClick();
        ShadowLooper.idleMainLooper();
        // After confirm and an idle, the dialog fragment has been removed, so its tag no longer
        // resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("showInfoDialog"));
    }

    @Test
    public void libraryBarShowsEachScreensTitleAndOnlyItsOwnButtons() {
        logIn("head@standin.test", "head123");
        MainActivity activity = activity();
        // A child's diary puts its pen in the bar's centre, beside its title.
        childCell(activity, "Mia Chen").performClick();
        // Idles so the diary is on top before its bar title is measured against the bar.
        top(activity);
        assertInBar(activity, activity.getTitleBarTitle());
        // Checked with contains, so a title with words around the child's name still passes.
        assertTrue(activity.getTitleBarTitle().getText().toString().contains("Mia Chen"));
        activity.onBackPressed();

        // The guest health record (behind the licence check) shows Save; the visitor QR code opened later does not.
        activity.getActionBar().getCustomView().findViewById(R.id.seg_toddler).performClick();
        top(activity);
        activity.getActionBar().getCustomView().findViewById(R.id.ib_more).performClick();
        ToddlerHealthTabFragment health = (ToddlerHealthTabFragment) top(activity);
        // Pushed from the health tab itself, so going back returns to that tab, as the cast after
        // onBackPressed requires.
        health.pushZFragment(HealthGuestFragment.newInstance(1, 0, Event.ET_Health, null, null, true, null));
        top(activity);
        // The bar's text button must be shown for the guest record and hidden on the barcode
        // screen. This proves each screen sets only its own buttons.
        assertTrue(activity.getTextButton().isShown());
        activity.onBackPressed();
        ((ToddlerHealthTabFragment) top(activity)).pushZFragment(GuestBarcodeFragment.newInstance());
        top(activity);
        assertEquals(activity.getString(R.string.guest_barcode_title), activity.getTitleBarTitle().getText().toString());
        assertInBar(activity, activity.getTitleBarTitle());
        assertFalse(activity.getTextButton().isShown());
    }

    @Test
    public void screensPushedFromATabShowNoneOfTheTabsButtonsAndBackGivesThemBack() {
        logIn("teacher@standin.test", "teacher123");
        MainActivity activity = activity();
        openSetting(activity, R.string.setting_interface);
        top(activity);
        assertEquals(activity.getString(R.string.setting_interface), activity.getTitleBarTitle().getText().toString());
        // An empty right container means the settings screen added no buttons and none of the
        // tab's stayed behind.
        assertEquals(0, activity.getBarRightContainer().getChildCount());
        activity.onBackPressed();
        top(activity);
        // After going back, the tab's own image button must be inside the bar again.
        assertInBar(activity, activity.getImageButton());

        // The toolbox's class transfer tile opens this screen (behind the licence check).
        activity.getOnlineFragment().getHomeTabs().setCurrentTabByTag("toolbox");
        top(activity);
        // Pushed on the online fragment right after switching to the toolbox tab. The following
        // top() idles so the screen's bar is set before its title is read.
        activity.getOnlineFragment().pushZFragment(DepartmentTransferFragment.newInstance());
        top(activity);
        assertEquals(activity.getString(R.string.department_transfer_title), activity.getTitleBarTitle().getText().toString());
        assertEquals(0, activity.getBarRightContainer().getChildCount());
    }
}
