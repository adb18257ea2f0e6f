/*
 * Robolectric tests of the settings tab that drive its rows, dialogs and sub-screens, then check
 * the result in the widgets, in the library's settings and in the local server's store.
 * openSettings runs before each test: it logs in as the teacher and keeps the tab's list, and each
 * test finds its row in that list by title. Saves go through the server and finish later, so the
 * tests poll with MainActivityTest.waitFor instead of asserting at once. Reads of the server store
 * hold the store object's lock.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.setting.AudioPlaySetting;
import com.velvivex.itofoolibrary.signature.SignatureSettingFragment;
import com.velvivex.itofoolibrary.sysnotification.SysNotificationListFragment;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The settings tab: signature, notification subscriptions, text size, sound, photo cache, system notices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFlowJobsTest extends ProgramJobs {
    /**
     * The settings tab's list, set again before each test; helpers such as tapRow and shownRow
     * find rows in it by their visible title.
     */
    private ListView mList;

    @Before
    public void openSettings() {
        logIn("teacher@standin.test", "teacher123");
        // The tab's fragment must already have its view, because requireView throws when there is
        // none.
        mList = showTab("setting").requireView().findViewById(R.id.list);
    }

    @Test
    public void signatureIsSavedAndCleared() throws IOException {
        tapRow(mList, activity().getString(R.string.setting_signature));
        // Tapping the signature row pushes SignatureSettingFragment, and waitTop returns it once
        // it is the top screen.
        View screen = waitTop(SignatureSettingFragment.class).requireView();

        sign(screen, Uri.fromFile(drawn()));
        // The upload finishes later, so the test waits until the user's stored signature is a
        // "files/" path and the image view is shown; after that the empty-state view must be
        // hidden.
        MainActivityTest.waitFor(() -> signature().startsWith("files/") && screen.findViewById(R.id.signature_image).isShown());
        assertFalse(screen.findViewById(R.id.signature_empty).isShown());

        sign(screen, null);  // the pad handed back with nothing drawn
        // Clearing empties the stored value, and signature() then returns "" because optString
        // falls back to an empty string.
        MainActivityTest.waitFor(() -> signature().isEmpty() && screen.findViewById(R.id.signature_empty).isShown());
    }

    /** Opens the signing pad from the screen and hands back what the pad gives: the drawn image, or none. */
    private void sign(View screen, Uri drawn) {
        // The click starts the pad for a result, which Robolectric records instead of launching.
        // The reply is delivered as RESULT_OK with a Bundle under "args" whose "signature" holds
        // the Uri, or null to mean nothing was drawn.
        screen.findViewById(R.id.signature_sign).performClick();
        ShadowActivity shadow = shadowOf(activity());
        ShadowActivity.IntentForResult pad = shadow.getNextStartedActivityForResult();
        Bundle result = new Bundle();
        result.putParcelable("signature", drawn);
        shadow.receiveResult(pad.intent, Activity.RESULT_OK, new Intent().putExtra("args", result));
    }

    static File drawn() throws IOException {
        // Writes a blank 40×20 ARGB PNG to a temp file, so the screen gets a real, decodable image
        // file to upload.
        File png = File.createTempFile("signature", ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private String signature() {
        synchronized (mServer.getStore()) {
            // User 1001 is the account logged in by openSettings.
            return mServer.getStore().findUser(1001).optString("signature");
        }
    }

    @Test
    public void cancellingTheUnsubscribeKeepsTheSwitchAndConfirmingItIsKept() {
        String title = activity().getString(R.string.interlocution_notification_toddler);
        // The switch starts checked, and the test waits until it is enabled so the first click
        // acts on a loaded row.
        MainActivityTest.waitFor(() -> notificationSwitch(title).isChecked() && notificationSwitch(title).isEnabled());

        notificationSwitch(title).performClick();
        // Cancelling the confirmation must leave both the switch and the server's subscription for
        // type 1 unchanged.
        press("interlocution_notification_toddler_tip", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(notificationSwitch(title).isChecked());
        assertEquals(1, subscribed(1));

        notificationSwitch(title).performClick();
        press("interlocution_notification_toddler_tip", AlertDialog.BUTTON_POSITIVE);
        // Confirming unsubscribes through the server, so the test waits until the stored value is
        // 0 and the switch is enabled again before it checks that the switch is off.
        MainActivityTest.waitFor(() -> subscribed(1) == 0 && notificationSwitch(title).isEnabled());
        assertFalse(notificationSwitch(title).isChecked());
    }

    private Switch notificationSwitch(String title) {
        return (Switch) shownRow(mList, title).findViewById(R.id.zlist_switch);
    }

    /** The stand-in's subscription of the teacher to notices of this type (1 unless changed). */
    private int subscribed(int type) {
        synchronized (mServer.getStore()) {
            JSONObject kept = mServer.getStore().findUser(1001).optJSONObject("notifications");
            // With no "notifications" object, or no entry for the type, the result is 1. For
            // example, {"1":0} gives 0 for type 1 and 1 for type 2.
            return kept == null ? 1 : kept.optInt(String.valueOf(type), 1);
        }
    }

    @Test
    public void textSizeAndSoundAreKeptAndShown() {
        tapRow(mList, activity().getString(R.string.setting_text_size_settings));
        // Picks the third entry (index 2) of the text-size menu. The mode becomes 2, and the row's
        // text must contain entry 2 of text_size_modes_settings.
        pick("menu_text_size", 2);
        assertEquals(2, TextUtility.getTextSizeMode());
        String larger = activity().getResources().getStringArray(R.array.text_size_modes_settings)[2];
        assertTrue(textOf(shownRow(mList, activity().getString(R.string.setting_text_size_settings))).contains(larger));

        // This string comes from the app's own R, not the library R imported above.
        Switch sound = shownRow(mList, activity().getString(com.velvivex.toddlercare.R.string.setting_audio_sound_switch))
                .findViewById(R.id.zlist_switch);
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(AudioPlaySetting.isSoundEnabled());
    }

    @Test
    public void clearingThePhotoCacheEmptiesIt() throws IOException {
        ImageLoader loader = ImageLoader.getInstance();
        String photo = mServer.getAddress() + "/files/1-photo.jpg";
        // Saves 4096 zero bytes under a server photo URL, so the disk cache has an entry to clear.
        loader.getDiskCache().save(photo, new ByteArrayInputStream(new byte[4096]), null);
        assertTrue(loader.getDiskCache().get(photo).exists());

        tapRow(mList, activity().getString(R.string.setting_photo_cache));
        press("alert_clear_photo_cache", AlertDialog.BUTTON_POSITIVE);
        File cached = loader.getDiskCache().get(photo);
        // After the clear, get may return null or a file that no longer exists, and both pass.
        assertFalse(cached != null && cached.exists());
    }

    @Test
    public void systemNoticesAreListed() throws Exception {
        synchronized (mServer.getStore()) {
            // Two notices are added under the store lock, one read and one unread, so both states
            // must appear in the list.
            mServer.getStore().array("sysnotifications")
                    .put(new JSONObject().put("id", 1).put("subject", "New term starts Monday").put("read", 1))
                    .put(new JSONObject().put("id", 2).put("subject", "Service pause on Sunday").put("read", 0));
        }
        tapRow(mList, activity().getString(R.string.sysnotification_title_settings));
        ListView notices = waitTop(SysNotificationListFragment.class).requireView().findViewById(R.id.sysnotification_list_settings);
        MainActivityTest.waitFor(() -> notices.getAdapter().getCount() == 2);
        // Expects both subjects in stored order, with rowsText ending each row's text with a
        // newline.
        assertEquals("New term starts Monday\nService pause on Sunday\n", rowsText(notices));
    }
}
