package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.standin.Store;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGChatFragment;
import com.velvivex.toddlercare.setting.authorize.AuthorizationFragment;
import com.velvivex.toddlercare.setting.authorize.AuthorizationGetMoreFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.toolbox.StandardPhotoBabyFragment;
import com.velvivex.toddlercare.toolbox.StandardPhotoSettingsFragment;
import com.velvivex.toddlercare.toolbox.eventaudit.ChildrenListFragment;
import com.velvivex.toddlercare.toolbox.recordnotify.RecordNotifyFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The service jobs from MainActivity: registering a unit, the toolbox's community routine, face photos and
 * event audit (which the licence check stands in front of: they begin where its allowed branch goes), the
 * editors' option lists, web apps, a reviewed group chat and asking for more authorization.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends ProgramJobs {
    @Test
    public void registeringAUnitKeepsTheApplicationOncePerEmail() {
        MainActivity activity = mController.get();
        // The login screen's register button leads to a screen whose apply_account button opens
        // the application form. Idling after each click lets the push finish before top() reads
        // it.
        activity.getLoginFragment().requireView().findViewById(R.id.register).performClick();
        ShadowLooper.idleMainLooper();
        top(activity).requireView().findViewById(R.id.apply_account).performClick();
        ShadowLooper.idleMainLooper();
        View form = top(activity).requireView();
        // Each form row is a container that holds its own content field, which type() fills.
        type(form, R.id.ll_name, "Olga Owner");
        type(form, R.id.ll_position, "Head");
        type(form, R.id.ll_email, "olga@sunrise.test");
        type(form, R.id.ll_unitname, "Sunrise Nursery");
        type(form, R.id.ll_unitphone, "555-0199");
        type(form, R.id.ll_unitaddress, "3 Hill Road");
        type(form, R.id.ll_babycount, "40");
        ((CheckBox) form.findViewById(R.id.cb_agree)).setChecked(true);

        // The same form is sent twice, with the same email: the first send ends in submit_success
        // and the second in email_already_apply. Each send is first confirmed in
        // community_register_alert.
        for (String alert : new String[] {"submit_success", "email_already_apply"}) {
            form.findViewById(R.id.btn_submit).performClick();
            ShadowLooper.idleMainLooper();
            clickPositive(activity, "community_register_alert");
            MainActivityTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(alert) != null);
            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(alert)).dismiss();
            ShadowLooper.idleMainLooper();
        }

        // One kept application after two sends shows the second was not stored. It carries the
        // unit's name and the manager's email as username.
        JSONArray kept = mServer.getStore().array("unitapplications");
        assertEquals(1, kept.length());
        assertEquals("Sunrise Nursery", kept.optJSONObject(0).optString("name"));
        assertEquals("olga@sunrise.test", kept.optJSONObject(0).optJSONObject("manager").optString("username"));
    }

    @Test
    public void communityRoutineCountsTheDaysEventsOfEachChild() {
        MainActivity activity = logInAndWait("teacher@standin.test", "teacher123");
        // Two events for child 101, dated today at 00:05 with tag 0, are stored after login so the
        // routine screen finds them when it queries.
        storeEvent(101, ItofooProtocol.BabyEvent.LUNCH, 0);
        storeEvent(101, ItofooProtocol.BabyEvent.SLEEP, 0);

        push(activity, RecordNotifyFragment.newInstance());

        // Bunny Class's routine: lunch once, a sleep, two diapers.
        MainActivityTest.waitFor(() -> text(top(activity).getView()).contains("Leo Wang"));
        String shown = text(top(activity).getView());
        // Each child's entry is its name, then on the next line the count as done out of expected
        // and its state, joined by text() one to a line.
        assertTrue(shown, shown.contains("Mia Chen\n(2/3) Pending"));
        assertTrue(shown, shown.contains("Leo Wang\n(0/3) Pending"));
        assertFalse(shown, shown.contains("Ava Lin"));
    }

    @Test
    public void facePhotosAreKeptShownAndDeletedForTheChild() throws Exception {
        MainActivity activity = logInAndWait("teacher@standin.test", "teacher123");
        push(activity, StandardPhotoSettingsFragment.newInstance());
        top(activity).pushZFragment(StandardPhotoBabyFragment.newInstance(101));
        ShadowLooper.idleMainLooper();
        // A 120 by 160 RGB PNG, taller than wide, so slotPhoto can tell the loaded photo from the
        // square placeholder.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png", photo);

        // Behind the licence check: the slot its edit button picks, and the photo the crop helper hands on.
        StandardPhotoBabyFragment baby = (StandardPhotoBabyFragment) top(activity);
        // editPosition is a private field; writing it by reflection chooses the slot without going
        // through the edit button.
        Field slot = StandardPhotoBabyFragment.class.getDeclaredField("editPosition");
        slot.setAccessible(true);
        for (int i = 0; i < 2; i++) {
            slot.setInt(baby, i);
            // The photo is handed over as a Uri of the plain file path. Each save is waited for in
            // the store before the next slot is filled, so the two uploads never overlap.
            baby.onPhotoCropped(Uri.parse(photo.getPath()));
            // A fresh, effectively final copy for the lambda: 1 after the first slot, 2 after the
            // second.
            int kept = i + 1;
            MainActivityTest.waitFor(() -> mServer.getStore().array("faces").length() == kept);
        }
        // Each slot shows its cropped photo at once and reads "Saved" once the stand-in's answer is in.
        for (int state : new int[] {R.id.tv_state0, R.id.tv_state1}) {
            MainActivityTest.waitFor(() -> text(baby.requireView().findViewById(state))
                    .contains(activity.getString(R.string.standard_photo_submit_state_saved)));
        }
        JSONArray faces = mServer.getStore().array("faces");
        assertEquals(101, faces.optJSONObject(0).optInt("babyid"));
        // The stored face info records the photo's height, 160.
        assertEquals(160, faces.optJSONObject(0).optJSONObject("face").optJSONObject("info").optInt("height"));
        // The face box is the whole photo: the shown picture is not recycled.
        assertFalse(slotPhoto(baby, R.id.image0).isRecycled());
        assertFalse(slotPhoto(baby, R.id.image1).isRecycled());

        // The first slot's menu (its edit button's allowed branch) deletes its photo; reopened, the other shows.
        Method menu = StandardPhotoBabyFragment.class.getDeclaredMethod("showMenuDialog", int.class);
        menu.setAccessible(true);
        slot.setInt(baby, 0);
        // showMenuDialog is private; invoking it for slot 0 opens that slot's bottom menu.
        menu.invoke(baby, 0);
        // Taps the innermost clickable view in the menu's window that holds the delete label.
        tapIn(dialog("BottomMenuDialog").getWindow().getDecorView(), activity.getString(R.string.delete));
        clickPositive(activity, "delete_alert");
        // Once the deletion is confirmed, one face remains in the store.
        MainActivityTest.waitFor(() -> mServer.getStore().array("faces").length() == 1);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        top(activity).pushZFragment(StandardPhotoBabyFragment.newInstance(101));
        ShadowLooper.idleMainLooper();
        assertFalse(slotPhoto((StandardPhotoBabyFragment) top(activity), R.id.image0).isRecycled());
    }

    @Test
    public void eventAuditListsTheChildrenWithEventsWaitingForReview() {
        MainActivity activity = logInAndWait("teacher@standin.test", "teacher123");
        // Stores two events for child 102 with tag -2 and one for child 101 with tag 0. Only 102
        // is expected in the list, with its count of 2.
        storeEvent(102, ItofooProtocol.BabyEvent.LUNCH, -2);
        storeEvent(102, ItofooProtocol.BabyEvent.SLEEP, -2);
        storeEvent(101, ItofooProtocol.BabyEvent.LUNCH, 0);

        push(activity, ChildrenListFragment.newInstance());

        MainActivityTest.waitFor(() -> text(top(activity).getView()).contains("Leo Wang"));
        String shown = text(top(activity).getView());
        assertTrue(shown, shown.contains("Leo Wang\n2"));
        assertFalse(shown, shown.contains("Mia Chen"));
    }

    @Test
    public void editorShowsTheUnitsOptionsOfItsEventType() {
        MainActivity activity = logInAndWait("teacher@standin.test", "teacher123");
        // An editor for child 101, of the ACTIVITY type, set to now, with null for the remaining
        // arguments.
        push(activity, EventBaseFragment.newInstance(101, ItofooProtocol.BabyEvent.ACTIVITY, null, new GregorianCalendar(), null));

        // Waits for one option to appear, then checks the others in a single read of the screen.
        MainActivityTest.waitFor(() -> text(top(activity).getView()).contains("Painting"));
        String shown = text(top(activity).getView());
        assertTrue(shown, shown.contains("Outdoor play") && shown.contains("Story time"));
        assertFalse("another type's options", shown.contains("Happy"));
    }

    @Test
    public void editorStopsWaitingWhenTheOptionsQueryFails() {
        MainActivity activity = logInAndWait("teacher@standin.test", "teacher123");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // From here on, the shadow ConnectivityManager reports no active network, so the editor
        // starts without a connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        push(activity, EventBaseFragment.newInstance(101, ItofooProtocol.BabyEvent.ACTIVITY, null, new GregorianCalendar(), null));

        // The editor's progress while it asks for the options goes when the query fails.
        MainActivityTest.waitFor(() -> top(activity) instanceof EventBaseFragment
                && activity.getSupportFragmentManager().findFragmentByTag("TAG_QUERY_OPTIONS") == null);
    }

    @Test
    public void webAppsOpenTheirPage() throws Exception {
        MainActivity activity = logInAndWait("teacher@standin.test", "teacher123");
        // Switches tabs on the tab host directly. The wait covers both the toolbox being current
        // and its grid listing the tile.
        activity.getOnlineFragment().getHomeTabs().setCurrentTabByTag("toolbox");
        MainActivityTest.waitFor(() -> home(activity) != null && tile(home(activity), "Documents") != null);

        // A web app's tile, and the toolbox's button for the deleted items (a web app of the server).
        tile(home(activity), "Documents").performClick();
        // The page is fetched over HTTP from the address the started screen received. It must be
        // the Documents page, carrying the unit's community id 1.
        String page = fetch(startedUrl());
        assertTrue(page, page.contains("<title>Documents</title>") && page.contains("communityid = 1"));

        // getNextStartedActivity removes each intent it returns, so startedUrl below reads the one
        // this click started.
        activity.getImageButton().performClick();
        page = fetch(startedUrl());
        assertTrue(page, page.contains("<title>Deleted items</title>"));
    }

    /** The toolbox's tile of this name, or null while it is not listed. */
    private static View tile(ZFragment toolbox, String name) {
        // Null while the toolbox has no view yet. Each tile is built anew by the adapter, and its
        // title must equal the name exactly, not merely contain it.
        AdapterView<?> grid = toolbox.getView() == null ? null : toolbox.requireView().findViewById(R.id.gridView);
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            if (tile.findViewById(R.id.title) != null && name.equals(((TextView) tile.findViewById(R.id.title)).getText().toString())) {
                return tile;
            }
        }
        return null;
    }

    @Test
    public void reviewedGroupChatKeepsTheMessageForReview() {
        MainActivity activity = logInAndWait("teacher@standin.test", "teacher123");
        push(activity, VerifiedGChatFragment.newInstance("g900"));
        View chat = top(activity).requireView();

        ((EditText) chat.findViewById(R.id.chat_input_editor)).setText("Trip on Friday");
        chat.findViewById(R.id.chat_input_send).performClick();

        // A message sent in this reviewed group goes to the imverify queue with sender 1001, and
        // nothing reaches immessages.
        MainActivityTest.waitFor(() -> mServer.getStore().array("imverify").length() == 1);
        JSONObject waiting = mServer.getStore().array("imverify").optJSONObject(0);
        assertEquals("Trip on Friday", waiting.optJSONObject("body").optString("content"));
        assertEquals(1001, waiting.optInt("from"));
        assertEquals(0, mServer.getStore().array("immessages").length());
        // Opened again, the chat reads it back from the group's messages, still waiting.
        activity.getSupportFragmentManager().popBackStackImmediate();
        push(activity, VerifiedGChatFragment.newInstance("g900"));
        MainActivityTest.waitFor(() -> text(top(activity).getView()).contains("Trip on Friday"));
    }

    @Test
    public void askingForMoreAuthorizationIsKeptWhileTheLicenceStillRefuses() {
        MainActivity activity = logInAndWait("head@standin.test", "head123");
        push(activity, new AuthorizationFragment());
        // The first screen's button opens AuthorizationGetMoreFragment; that screen's button below
        // sends the request.
        top(activity).requireView().findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        Fragment more = top(activity);
        assertTrue(more instanceof AuthorizationGetMoreFragment);

        more.requireView().findViewById(R.id.button).performClick();

        MainActivityTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("apply_success_tip") != null);
        JSONArray kept = mServer.getStore().array("authapplications");
        assertEquals(1, kept.length());
        assertEquals(1, kept.optJSONObject(0).optInt("communityid"));
        assertTrue(CommunityAuthHelper.getInstance().isAuthExpired());
    }

    private MainActivity logInAndWait(String account, String password) {
        logIn(account, password);
        // The children tab has its unit and the licence answer.
        MainActivityTest.waitFor(() -> BabyData.getInstance().getCommunityId() != 0
                && CommunityAuthHelper.getInstance().getAuthJSONObject() != null);
        return activity();
    }

    private static ZFragment home(MainActivity activity) {
        OnlineFragment online = activity.getOnlineFragment();
        // Null until the online fragment and its tabs exist; the cast fails for a current tab that
        // is not a ZFragment.
        return online == null || online.getHomeTabs() == null ? null : (ZFragment) online.getHomeTabs().getCurrentFragment();
    }

    private static void push(MainActivity activity, ZFragment fragment) {
        // Pushes over the current tab's fragment, then idles so the new fragment is added before
        // top() reads the container.
        home(activity).pushZFragment(fragment);
        ShadowLooper.idleMainLooper();
    }

    /** The screen on top: the last fragment pushed over the home tabs. */
    private static ZFragment top(MainActivity activity) {
        // findFragmentById returns the fragment most recently added to that container, which is
        // the last one pushed.
        Fragment found = activity.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment);
        return (ZFragment) found;
    }

    private void storeEvent(int babyId, ItofooProtocol.BabyEvent type, int tag) {
        // Dated today in the default zone at 00:05, so the event falls within today whatever the
        // hour. The month is stored from 1 to 12, since Calendar months start at 0.
        GregorianCalendar now = new GregorianCalendar();
        JSONObject time = new JSONObject();
        Store.put(time, "year", now.get(Calendar.YEAR));
        Store.put(time, "month", now.get(Calendar.MONTH) + 1);
        Store.put(time, "day", now.get(Calendar.DAY_OF_MONTH));
        Store.put(time, "hour", 0);
        Store.put(time, "minute", 5);
        Store.put(time, "second", 0);
        JSONObject entry = new JSONObject();
        // The event id is taken from the store's own nextId.
        Store.put(entry, "eventid", mServer.getStore().nextId());
        Store.put(entry, "babyid", babyId);
        Store.put(entry, "type", type.getEvent());
        Store.put(entry, "time", time);
        Store.put(entry, "tag", tag);
        Store.put(entry, "event", new JSONObject());
        // Added under the store's lock, the same monitor that kept() takes.
        synchronized (mServer.getStore()) {
            mServer.getStore().array("events").put(entry);
        }
    }

    /** The photo a standard-photo slot shows, once loaded (upright, unlike the square placeholder). */
    private static Bitmap slotPhoto(StandardPhotoBabyFragment baby, int slot) {
        ImageView image = baby.requireView().findViewById(slot);
        // Waits for a bitmap taller than wide: the 120 by 160 photo qualifies, and a square
        // placeholder does not.
        MainActivityTest.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() > ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void type(View form, int row, String text) {
        ((EditText) form.findViewById(row).findViewById(R.id.content)).setText(text);
    }

    private void clickPositive(MainActivity activity, String tag) {
        press(tag, DialogInterface.BUTTON_POSITIVE);
    }

    private static String startedUrl() {
        // Returns the oldest started intent not read yet, or null if there is none. The web screen
        // receives its address in an args bundle under url.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a web view was started", intent);
        Bundle args = intent.getBundleExtra("args");
        return args.getString("url");
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is checked before reading, so a missing page fails on its status code rather
        // than on the stream.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
