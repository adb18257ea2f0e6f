/*
 * Checks the session's life in the app against the in-process server: restore after an activity
 * rebuild, region choice and the agreement gate, trial sign-up, password reset, logout, and server
 * notices that end or change the session. Some checks go past the screens. savedToken reads the
 * token Network stored in shared preferences, and command posts a raw request with it, so the HTTP
 * status shows whether the server still accepts the session (200) or not (401). Replacing a
 * command's handler on mServer.getEndpoints() makes the next answer carry a chosen result code.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoozxing.BarcodeScanActivity;
import com.velvivex.standin.Reply;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.home.TabsFragment;
import com.velvivex.toddlercare.login.LocationChooseFragment;
import com.velvivex.toddlercare.login.LoginFragment;
import com.velvivex.toddlercare.login.ResetPasswordFragment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The session: its start, region, trial, password reset, logout and the notices that end or change it. */
@RunWith(RobolectricTestRunner.class)
public class SessionFlowJobsTest extends ProgramJobs {
    /**
     * The login name of the teacher account the server knows, used with the password "teacher123".
     */
    private static final String TEACHER = "teacher@standin.test";

    @Test
    public void savedSessionOpensTheHomeTabsOnTheNextStart() {
        logIn(TEACHER, "teacher123");
        // Takes the activity down as between two starts, so the rebuild has no fragments left in
        // memory.
        mController.pause().stop().destroy();

        // The next start: the application restores what Network saved, and MainActivity starts again.
        Network.initialize(RuntimeEnvironment.getApplication());
        // Rebuilds MainActivity; the 2-second idle runs its start-up work on the main looper.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        MainActivityTest.waitFor(() -> tabs() != null && tabs().getCurrentFragment() != null);
        // The restored session opens the children tab without the login screen, and its saved
        // token still works on the server.
        assertEquals("children", tabs().getCurrentTabTag());
        assertNull(activity().getLoginFragment());
        assertEquals(200, command(savedToken(), "QUERYKEEPER"));
    }

    @Test
    public void aRegionThatNeedsTheAgreementGatesLoginAndOneThatDoesNotDropsIt() {
        View login = chooseRegion(0);  // the first of the menu: CN
        assertEquals(Network.DOMAIN_REGION_CN, Network.getInstance().getCountry());
        ((EditText) login.findViewById(R.id.username)).setText(TEACHER);
        ((EditText) login.findViewById(R.id.password)).setText("teacher123");
        // With CN the agreement row is shown and login stays disabled even though both fields are
        // filled.
        assertTrue(login.findViewById(R.id.ll_agree).isShown());
        assertFalse(login.findViewById(R.id.login).isEnabled());

        // With JP the agreement row is hidden and login is enabled, and logIn then completes in
        // that region.
        login = chooseRegion(4);  // JP
        assertEquals(Network.DOMAIN_REGION_JP, Network.getInstance().getCountry());
        assertFalse(login.findViewById(R.id.ll_agree).isShown());
        assertTrue(login.findViewById(R.id.login).isEnabled());
        logIn(TEACHER, "teacher123");
    }

    /** Picks the region of this place in the region menu and confirms it; answers the login screen's view. */
    private View chooseRegion(int position) {
        // Opens the region chooser, picks the menu item at position (counted from 0 in menu
        // order), confirms with the title-bar text button, and waits until the login screen is
        // back on top.
        activity().getLoginFragment().requireView().findViewById(R.id.chooseLocation).performClick();
        waitTop(LocationChooseFragment.class).requireView().findViewById(R.id.btn_choose_region).performClick();
        pick("menu_choose_region", position);
        activity().getTextButton().performClick();
        return waitTop(LoginFragment.class).requireView();
    }

    @Test
    public void aRegistrationsRegionPickLogsInWithTheNewAccount() {
        // The chooser is opened with an account and password, as after registration, so confirming
        // the region logs in straight away.
        activity().getLoginFragment().pushZFragment(LocationChooseFragment.newInstance(TEACHER, "teacher123"));
        waitTop(LocationChooseFragment.class).requireView().findViewById(R.id.btn_choose_region).performClick();
        pick("menu_choose_region", 4);  // JP
        activity().getTextButton().performClick();

        MainActivityTest.waitFor(() -> tabs() != null && tabs().getCurrentFragment() != null);
        assertEquals(Network.DOMAIN_REGION_JP, Network.getInstance().getCountry());
        assertEquals(TEACHER, Network.getInstance().getUserName());
    }

    @Test
    public void tryingWithoutRegisteringMakesATrialAccountThatTheTrialCheckHolds() {
        // Tapping trial shows a dialog whose btn_score button confirms; the new staff record is
        // the last in staff, with trial set to 1 and the user id Network now holds.
        activity().getLoginFragment().requireView().findViewById(R.id.trial).performClick();
        dialog("tag_trial_alert").findViewById(R.id.btn_score).performClick();
        MainActivityTest.waitFor(() -> tabs() != null && tabs().getCurrentFragment() != null);

        List<JSONObject> staff = kept("staff");
        JSONObject trial = staff.get(staff.size() - 1);
        assertEquals(1, trial.optInt("trial"));
        assertEquals(trial.optInt("userid"), Network.getInstance().getUserId());
        // The scan shortcut is for units that have signed up: a trial account gets the tips to apply.
        mController.newIntent(new Intent().putExtra("shortcutId", R.string.scan_qrcode_title));
        dialog("trial_apply_tips");
        Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started == null || !BarcodeScanActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void aPasswordResetRefusesAnUnknownAccountAndKeepsAKnownOne() {
        ((EditText) activity().getLoginFragment().requireView().findViewById(R.id.username)).setText("nobody@standin.test");
        activity().getLoginFragment().requireView().findViewById(R.id.resetPassword).performClick();
        View reset = waitTop(ResetPasswordFragment.class).requireView();
        assertEquals("nobody@standin.test", ((EditText) reset.findViewById(R.id.username)).getText().toString());
        reset.findViewById(R.id.reset_send).performClick();
        assertEquals(activity().getString(R.string.loginerr_noaccount), alertText("reset_password_alert"));
        press("reset_password_alert", AlertDialog.BUTTON_POSITIVE);
        assertTrue(kept("passwordresets").isEmpty());

        ((EditText) reset.findViewById(R.id.username)).setText(TEACHER);
        reset.findViewById(R.id.reset_send).performClick();
        MainActivityTest.waitFor(() -> !kept("passwordresets").isEmpty());
        assertEquals(activity().getString(R.string.reset_password_sent), alertText("reset_password_alert"));
        assertEquals(TEACHER, kept("passwordresets").get(0).optString("account"));
    }

    @Test
    public void loggingOutClosesTheSessionAndBringsTheLoginScreenBack() {
        logIn(TEACHER, "teacher123");
        // The token is read before logout so it can be tried afterwards; a 401 shows that the
        // server closed the session.
        String token = savedToken();
        showTab("setting");
        tapRow(activity().findViewById(R.id.list), activity().getString(R.string.setting_logout));

        MainActivityTest.waitFor(() -> activity().getLoginFragment() != null);
        assertNull(activity().getOnlineFragment());
        assertEquals(401, command(token, "QUERYKEEPER"));
    }

    @Test
    public void aSessionEndedElsewhereShowsTheKickOutNoticeAndThenTheLoginScreen() {
        logIn(TEACHER, "teacher123");
        // Ends the session with a raw LOGOUT outside the app, so the app's next call with that
        // token is refused.
        assertEquals(200, command(savedToken(), "LOGOUT"));
        // The next call the app makes with the ended session hears of it (the settings tab asks at once).
        tabs().setCurrentTabByTag("setting");

        assertEquals(activity().getString(R.string.session_kickout), alertText("session_status_alert"));
        // The session is already marked as not logged in while the notice is still open.
        assertFalse(Network.getInstance().isLoginOK());
        press("session_status_alert", AlertDialog.BUTTON_POSITIVE);
        MainActivityTest.waitFor(() -> activity().getLoginFragment() != null);
    }

    @Test
    public void changedPermissionsShowTheNoticeAndRebuildTheHomeTabs() {
        // logIn returns the current TabsFragment, kept so the rebuilt one can be told apart by
        // identity.
        TabsFragment before = logIn(TEACHER, "teacher123");
        // The notice waits for no update of the children's data (the first one follows login).
        MainActivityTest.waitFor(() -> !BabyData.getInstance().isUpdate);
        // The server tells the app that the user's rules changed (result code 1075) on its next call.
        mServer.getEndpoints().command("QUERYUSERINFO", req -> Reply.rc(Network.RC_AUTHENTICATION, null));
        // Replaces QUERYUSERINFO's answer with that result code; opening the settings tab makes
        // the call.
        showTab("setting");

        assertEquals(activity().getString(R.string.main_rule_changed), alertText("authentication_error"));
        press("authentication_error", AlertDialog.BUTTON_POSITIVE);
        // Dismissing the notice builds a new TabsFragment instance on the children tab, and the
        // session stays logged in.
        MainActivityTest.waitFor(() -> tabs() != null && tabs() != before && tabs().getCurrentFragment() != null);
        assertEquals("children", tabs().getCurrentTabTag());
        assertTrue(Network.getInstance().isLoginOK());
    }

    /** The session token Network saved for the next start. */
    private static String savedToken() {
        // The session is stored as a JSON string under "session" in the "itofoo_network"
        // preferences; a missing entry fails the test.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("itofoo_network", Context.MODE_PRIVATE)
                .getString("session", null);
        assertNotNull("no saved session", saved);
        return Network.parseJSONObject(saved).optString("token");
    }

    /** Sends a command to the stand-in with this session as the app does; answers the HTTP status. */
    private int command(String token, String command) {
        try {
            // Posts the form body request=<command>&parameters=%7B%7D, the URL-encoded "{}", to
            // /auth/service with a Bearer header.
            HttpURLConnection http = (HttpURLConnection) new URL(mServer.getAddress() + "/auth/service").openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Authorization", "Bearer " + token);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(("request=" + command + "&parameters=%7B%7D").getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode returns 4xx statuses without throwing, so a 401 comes back as a
            // value; an IOException becomes an AssertionError that fails the test.
            int status = http.getResponseCode();
            http.disconnect();
            return status;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
