/*
 * Drives the settings tab of MainActivity under Robolectric. Each test logs in as the teacher
 * account, switches to the setting tab, clicks list rows or dialog buttons, then checks both the
 * screen and what mServer's store kept. setUp must finish first, because the row helpers read the
 * current tab fragment's list and only work while the settings tab is shown. Dialogs are found by
 * tag on the tabs' child fragment manager. The main looper is idled after each click so posted
 * work and fragment transactions complete before the next step looks at them.
 */
package com.velvivex.toddlercare;

import static com.velvivex.toddlercare.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.toddlercare.setting.BatchEventMenuFragment;
import com.velvivex.toddlercare.setting.ChangePwd;
import com.velvivex.toddlercare.setting.MainMenuSettingFragment;
import com.velvivex.toddlercare.setting.ShareAppFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings tab's jobs: photo and nickname, password, photo cache, event menus, sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends ProgramJobs {
    /**
     * Created and logged in by setUp before every test; all helpers read views from it.
     */
    private MainActivity mActivity;

    @Override
    protected void beforeStart() {
        // Grants every permission PermissionUtility lists for external storage, so the gallery
        // pick and cache paths find them already held instead of asking.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtility.getExternalStoragePermissions());
    }

    @Before
    public void setUp() {
        mActivity = activity();
        logIn(mActivity, "teacher@standin.test", "teacher123");
        // Login answers asynchronously, so the home tabs are polled for until they exist.
        waitFor(() -> homeTabs(mActivity) != null);
        homeTabs(mActivity).setCurrentTabByTag("setting");
        // settingRow gives a negative position until the list has built the nickname row, so this
        // wait also makes sure the rows that later tests look up by string resource are there.
        waitFor(() -> settingRow(mActivity, R.string.setting_nickname) >= 0);
    }

    @Test
    public void avatarTwiceAndNicknameShowInTheRow() throws Exception {
        // Runs twice, so the second upload has to replace a logo that is already set, not only
        // fill an empty one.
        for (int i = 0; i < 2; i++) {
            // The stored logo before the upload; the wait below needs it to see that the store now
            // holds a different one.
            String before = logo();
            // Row 0 is the photo row; iconShows reads its picture from the same position.
            clickRow(0);
            DialogFragment menu = (DialogFragment) tabs().getChildFragmentManager().findFragmentByTag("getPhotoMenu");
            ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 1, 1);
            // Lets the menu click start the gallery activity for result, which is read next.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The gallery answers with a picture.
            ShadowActivity.IntentForResult pick = Shadows.shadowOf(mActivity).getNextStartedActivityForResult();
            // Hands the temp PNG's file URI back as the gallery's answer.
            Shadows.shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
            // Needs both conditions: the store has a new logo path, and the row's icon is the
            // bitmap the image loader cached for the domain plus that path. A stale icon from the
            // first round therefore fails the second.
            waitFor(() -> !logo().equals(before) && iconShows(Network.getInstance().getDomainSSL() + "/" + logo()));
        }
        clickRow(settingRow(mActivity, R.string.setting_nickname));
        DialogFragment dialog = (DialogFragment) tabs().getChildFragmentManager().findFragmentByTag("nickname");
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("Amy Lee");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // rowDetail builds the row anew from the adapter, so this sees the adapter's current data
        // rather than a view drawn earlier.
        waitFor(() -> "Amy Lee".contentEquals(rowDetail(settingRow(mActivity, R.string.setting_nickname))));
        assertEquals("Amy Lee", mServer.getStore().findAccount("teacher@standin.test").optString("nickname"));
    }

    @Test
    public void changePasswordChecksAndChangesTwice() {
        // A three-character new password is refused locally with the length toast.
        changePassword("teacher123", "abc", "abc");
        assertEquals(mActivity.getString(R.string.register_fail_pwd_lenwarning), ShadowToast.getTextOfLatestToast());
        // Two different new entries are refused with the mismatch toast.
        changePassword("teacher123", "garden1", "garden2");
        assertEquals(mActivity.getString(R.string.setting_chngpwd_notmatch), ShadowToast.getTextOfLatestToast());
        // The second change uses the first one's new password as the old one, so it only passes if
        // the first change really took effect.
        for (String[] change : new String[][] {{"teacher123", "garden1"}, {"garden1", "garden2"}}) {
            changePassword(change[0], change[1], change[1]);
            // A successful change closes ChangePwd; a failed one leaves it on top, which is what
            // changePassword relies on.
            waitFor(() -> !(mActivity.findTopStackZFragment() instanceof ChangePwd));
            assertEquals(change[1], mServer.getStore().findAccount("teacher@standin.test").optString("password"));
        }
    }

    @Test
    public void clearingThePhotoCacheKeepsOtherCachedFiles() throws Exception {
        // A file in the app cache but outside the image loader's directory, which has to survive
        // the clear.
        File other = new File(mActivity.getCacheDir(), "other.txt");
        assertTrue(other.createNewFile());
        // The directory the image loader uses for its disk cache, reached through a new
        // WebImageView.
        File photos = new WebImageView(mActivity).getImageLoader().getDiskCache().getDirectory();
        // The directory may not exist before anything has been cached.
        photos.mkdirs();
        File photo = new File(photos, "photo.jpg");
        assertTrue(photo.createNewFile());
        clickRow(settingRow(mActivity, R.string.setting_photo_cache));
        DialogFragment alert = (DialogFragment) tabs().getChildFragmentManager().findFragmentByTag("alert_clear_photo_cache");
        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the clear, which the positive button starts, run before the files are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(photo.exists());
        assertTrue(other.exists());
    }

    @Test
    public void eventMenusOpenWithTheirButtonsLaidOut() {
        // The interface row opens MainMenuSettingFragment.
        clickRow(settingRow(mActivity, R.string.setting_interface));
        waitFor(() -> mActivity.findTopStackZFragment() instanceof MainMenuSettingFragment);
        // A height above zero shows the menu button was laid out, not just inflated.
        assertTrue(mActivity.findViewById(R.id.person_event_menu).getHeight() > 0);
        View batch = mActivity.findViewById(R.id.batch_event_menu);
        assertTrue(batch.getHeight() > 0);
        batch.performClick();
        waitFor(() -> mActivity.findTopStackZFragment() instanceof BatchEventMenuFragment);
        // Gives the batch menu time to place its buttons.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each button has its own place within the menu's area.
        ViewGroup parent = mActivity.findViewById(R.id.layoutParent);
        View first = mActivity.findViewById(R.id.ev_0);
        View second = mActivity.findViewById(R.id.ev_1);
        // The first two buttons must not be stacked on the same spot.
        assertTrue(first.getX() != second.getX() || first.getY() != second.getY());
        for (int i = 0; i < parent.getChildCount(); i++) {
            View button = parent.getChildAt(i);
            // Each child has to fit vertically inside the parent's bounds.
            assertTrue(button.getY() >= 0 && button.getY() + button.getHeight() <= parent.getHeight());
        }
    }

    @Test
    public void shareTheAppShowsTheGuardianTab() {
        // The first view in the bar's right container is the share button.
        mActivity.getBarRightContainer().getChildAt(0).performClick();
        waitFor(() -> mActivity.findTopStackZFragment() instanceof ShareAppFragment);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // ShareAppFragment fills its content_layout with a child fragment, the guardian tab.
        assertNotNull(mActivity.findTopStackZFragment().getChildFragmentManager().findFragmentById(R.id.content_layout));
    }

    private void changePassword(String old, String password, String again) {
        // ChangePwd is opened only when it is not already on top, because a refused attempt leaves
        // it open for the next try.
        if (!(mActivity.findTopStackZFragment() instanceof ChangePwd)) {
            clickRow(settingRow(mActivity, R.string.setting_changepwd));
            waitFor(() -> mActivity.findTopStackZFragment() instanceof ChangePwd);
        }
        ((EditText) mActivity.findViewById(R.id.oldpwd)).setText(old);
        ((EditText) mActivity.findViewById(R.id.newpwd)).setText(password);
        ((EditText) mActivity.findViewById(R.id.newpwdagain)).setText(again);
        mActivity.findViewById(R.id.ok).performClick();
        // Lets the ok click's checks and toast, or the request, run before the caller looks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private ListView settingsList() {
        // Reads the list from whichever tab is current, so it assumes the settings tab is shown.
        return homeTabs(mActivity).getCurrentFragment().requireView().findViewById(R.id.list);
    }

    private void clickRow(int position) {
        ListView list = settingsList();
        // Builds the row view fresh from the adapter and passes the position as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private CharSequence rowDetail(int position) {
        ListView list = settingsList();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.zlist_detail)).getText();
    }

    private String logo() {
        // Relative path of the account's logo as mServer's store holds it; an empty string if the
        // key is not set.
        return mServer.getStore().findAccount("teacher@standin.test").optString("logo");
    }

    /** Whether the settings row's photo is the picture the image loader got from this address. */
    private boolean iconShows(String url) {
        // The row is not a child until the list has been laid out, so null means not shown yet.
        View row = settingsList().getChildAt(0);
        ImageView icon = row == null ? null : row.findViewById(R.id.picture);
        if (icon == null || !(icon.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        // The image loader's memory cache keys begin with the URL followed by "_", so a prefix
        // match finds the entry for this address.
        for (String key : cache.keys()) {
            // Compares by identity, so only the very bitmap the loader cached for this URL counts,
            // not an equal-looking one.
            if (key.startsWith(url + "_") && cache.get(key) == ((BitmapDrawable) icon.getDrawable()).getBitmap()) {
                return true;
            }
        }
        return false;
    }

    private File picture() throws Exception {
        // A blank 64 by 64 bitmap is enough for the upload; it is written as a PNG to a temp file
        // the gallery result points at.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
